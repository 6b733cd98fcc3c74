/*
 * Registers the app's single Flutter plugin on a given engine. If creating or adding the plugin
 * throws, the error is logged under TAG and swallowed, so engine startup carries on without it.
 */
package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's Flutter plugins on the engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new io.rong.im.flutter.RCIMFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin rong_im, io.rong.im.flutter.RCIMFlutterPlugin", e);
    }
  }
}
