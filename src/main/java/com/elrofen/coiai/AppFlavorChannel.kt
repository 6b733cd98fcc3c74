/*
 * Answers Flutter's getFlavor call with the flavor string built into this APK, and answers
 * notImplemented for every other method name on the channel.
 */
package com.elrofen.coiai

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Tells Flutter which product flavor this APK was built as (BuildConfig.FLAVOR).
 */
object AppFlavorChannel {
    private const val CHANNEL = "com.coiai/app_flavor"

    fun setup(activity: MainActivity, flutterEngine: FlutterEngine) {
        // Setting a handler on this channel name replaces any handler set earlier for the same
        // name on this messenger.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getFlavor" -> result.success(BuildConfig.FLAVOR)
                    else -> result.notImplemented()
                }
            }
    }
}
