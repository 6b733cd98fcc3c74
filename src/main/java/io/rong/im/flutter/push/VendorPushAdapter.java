/*
 * Contract for one vendor push SDK: its vendor code and registration with a config.
 */
package io.rong.im.flutter.push;

import android.content.Context;

/** Native integration point for one Android vendor push SDK. */
public interface VendorPushAdapter {
  String vendor();

  void register(Context context, VendorPushConfig config) throws Exception;
}
