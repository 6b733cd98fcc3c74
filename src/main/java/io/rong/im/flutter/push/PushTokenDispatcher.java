/*
 * Fans vendor token and error callbacks out to registered listeners. Each listener maps to its
 * configured fingerprint, or to null before configure. onToken snapshots listeners and their
 * generations on the calling thread. Then, on the PushTokenCacheQueue thread, it keeps only
 * listeners that are still current, saves the token through PushTokenStore and delivers the
 * resulting record. Registration, configuration and currency checks all share the class monitor.
 */
package io.rong.im.flutter.push;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** Distributes vendor token callbacks to the registered push managers. */
public final class PushTokenDispatcher {
  interface Listener {
    /** Returns whether this listener currently accepts tokens for the vendor. */
    default boolean acceptsToken(String vendor) {
      return true;
    }

    void onToken(PushTokenRecord record);

    void onError(String vendor, String code, String message);

    /** Returns the owner generation used for stale-owner detection; 0 disables the check. */
    default long generation() {
      return 0;
    }
  }

  private static final Map<Listener, String> listeners =
      new LinkedHashMap<>();

  private PushTokenDispatcher() {}

  static synchronized void setListener(Listener value) {
    listeners.put(value, null);
  }

  /**
   * The owner must already be registered. Any other listener holding a different non-null
   * fingerprint rejects the call, while unconfigured listeners (null value) never conflict.
   */
  static synchronized void configure(Listener owner, String fingerprint) {
    if (!listeners.containsKey(owner)) {
      throw new IllegalArgumentException("Push manager is closed");
    }
    for (Map.Entry<Listener, String> entry : listeners.entrySet()) {
      if (entry.getKey() != owner
          && entry.getValue() != null
          && !fingerprint.equals(entry.getValue())) {
        throw new IllegalArgumentException("Another Engine uses a different push configuration");
      }
    }
    listeners.put(owner, fingerprint);
  }

  static synchronized void clearListener(Listener value) {
    listeners.remove(value);
  }

  private static synchronized Map<Listener, Long> snapshot() {
    Map<Listener, Long> values = new LinkedHashMap<>();
    for (Listener listener : listeners.keySet()) {
      values.put(listener, listener.generation());
    }
    return values;
  }

  /**
   * A listener is current while it is still registered, its generation is unchanged (unless the
   * snapshot generation was 0), and it accepts the vendor.
   */
  private static synchronized boolean isCurrent(
      Listener listener, long generation, String vendor) {
    return listeners.containsKey(listener)
        && (generation == 0 || listener.generation() == generation)
        && listener.acceptsToken(vendor);
  }

  /** Called on the vendor delivery thread. Durable persistence is moved off this callback. */
  public static void onToken(Context context, String vendor, String token) {
    try {
      Context applicationContext = context.getApplicationContext();
      Map<Listener, Long> owners = snapshot();
      PushTokenCacheQueue.execute(
          () -> {
            try {
              Map<Listener, Long> receivers = new LinkedHashMap<>();
              for (Map.Entry<Listener, Long> entry : owners.entrySet()) {
                if (isCurrent(entry.getKey(), entry.getValue(), vendor)) {
                  receivers.put(entry.getKey(), entry.getValue());
                }
              }
              // With no listeners at all, the token is still saved for a later load. With
              // listeners that have all gone stale, nothing is saved.
              if (!owners.isEmpty() && receivers.isEmpty()) return;
              PushTokenRecord record = new PushTokenStore(applicationContext).save(vendor, token);
              for (Map.Entry<Listener, Long> entry : receivers.entrySet()) {
                // Checked again after the save because a listener may have been cleared or
                // regenerated while the store was writing.
                if (isCurrent(entry.getKey(), entry.getValue(), vendor)) {
                  entry.getKey().onToken(record);
                }
              }
            } catch (RuntimeException error) {
              // Store failures, such as an unsupported vendor or a blank token, reach listeners as
              // token_store_failed errors.
              onError(vendor, "token_store_failed", error.getMessage());
            }
          });
    } catch (RuntimeException error) {
      onError(vendor, "token_store_failed", error.getMessage());
    }
  }

  /**
   * Runs on the caller's thread. A null message is delivered as an empty string.
   */
  public static void onError(String vendor, String code, String message) {
    for (Map.Entry<Listener, Long> entry : snapshot().entrySet()) {
      if (isCurrent(entry.getKey(), entry.getValue(), vendor)) {
        entry.getKey().onError(vendor, code, message == null ? "" : message);
      }
    }
  }
}
