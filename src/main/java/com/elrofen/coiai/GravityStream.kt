package com.elrofen.coiai

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.PowerManager
import io.flutter.plugin.common.EventChannel

/**
 * Streams gravity readings to Flutter as `[x, y, z]` doubles in m/s². Falls back to the
 * accelerometer when the device has no gravity sensor. Every reading is posted through the main
 * handler before it is sent.
 */
internal class GravityStream(
    activity: Activity,
    private val powerManager: PowerManager,
    private val mainHandler: Handler,
) : EventChannel.StreamHandler {
    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var listener: SensorEventListener? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Drops any listener left from an earlier listen, so a second listen without a cancel does
        // not leave two listeners registered.
        onCancel(null)
        val manager = sensorManager ?: return
        // With no sensor at all the stream stays silent: no event and no error, like a device held
        // still.
        val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: return
        val current =
            object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val sample = listOf(
                        event.values[0].toDouble(),
                        event.values[1].toDouble(),
                        event.values[2].toDouble(),
                    )
                    // A reading already queued when the stream is cancelled is dropped.
                    mainHandler.post { if (listener === this) events.success(sample) }
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
        // The rate is chosen when listening starts; a later battery-saver change applies from the
        // next listen.
        val delay = if (powerManager.isPowerSaveMode) {
            SensorManager.SENSOR_DELAY_UI
        } else {
            SensorManager.SENSOR_DELAY_GAME
        }
        if (manager.registerListener(current, sensor, delay)) {
            listener = current
        }
    }

    override fun onCancel(arguments: Any?) {
        // Cancelling twice is harmless: the field is cleared, so a listener is never unregistered
        // twice.
        listener?.let { sensorManager?.unregisterListener(it) }
        listener = null
    }
}
