/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread shared by
 * the whole process.
 */
package io.rong.im.flutter.push;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Serializes durable token cache updates away from vendor callback threads. */
final class PushTokenCacheQueue {
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private PushTokenCacheQueue() {}

  static void execute(Runnable task) {
    executor.execute(task);
  }
}
