/*
 * Reports the battery-saver state to a Flutter event sink, once when a listener subscribes and
 * again on each system power-save-mode broadcast. The receiver field holds the single live
 * registration, so subscribing again or cancelling unregisters it first.
 */
package com.elrofen.coiai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import io.flutter.plugin.common.EventChannel

/**
 * Streams the system battery-saver setting to Flutter. Every change event is posted
 * through the main handler before it is sent.
 */
internal class PowerStream(
    private val context: Context,
    private val manager: PowerManager,
    private val mainHandler: Handler,
) : EventChannel.StreamHandler {
    private var receiver: BroadcastReceiver? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Clears any earlier registration, so repeated onListen calls never leave two receivers
        // sending to the sink.
        onCancel(null)
        val listener =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    mainHandler.post { events.success(manager.isPowerSaveMode) }
                }
            }
        val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a dynamically registered receiver must declare whether it is exported;
            // this one is not exported.
            context.registerReceiver(listener, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(listener, filter)
        }
        receiver = listener
        // Sends the current state right away, so the listener does not wait for the first change.
        events.success(manager.isPowerSaveMode)
    }

    override fun onCancel(arguments: Any?) {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
