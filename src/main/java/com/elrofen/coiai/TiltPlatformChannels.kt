/*
 * Builds both stream handlers over one shared PowerManager and one main-looper handler, and
 * attaches them to their event channels when the object is constructed. dispose cancels both
 * handlers before detaching them from their channels, so any registered receivers are released.
 */
package com.elrofen.coiai

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Wires the raw sensor stream (`coiai/tilt/samples`) and the system
 * battery-saver stream (`coiai/tilt/low-power`).
 */
class TiltPlatformChannels(
    activity: Activity,
    messenger: BinaryMessenger,
) {
    /**
     * The power stream gets the application context, while the gravity stream gets the activity
     * itself.
     */
    private val app: Context = activity.applicationContext
    private val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private val samples = GravityStream(activity, powerManager, mainHandler)
    private val power = PowerStream(app, powerManager, mainHandler)

    private val samplesChannel = EventChannel(messenger, "coiai/tilt/samples")
    private val powerChannel = EventChannel(messenger, "coiai/tilt/low-power")

    init {
        samplesChannel.setStreamHandler(samples)
        powerChannel.setStreamHandler(power)
    }

    fun dispose() {
        samples.onCancel(null)
        power.onCancel(null)
        samplesChannel.setStreamHandler(null)
        powerChannel.setStreamHandler(null)
    }
}
