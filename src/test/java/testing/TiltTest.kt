/*
 * Checks the two tilt event channels. The samples channel sends each reading of the gravity
 * sensor, or of the accelerometer when there is no gravity sensor, as a list of three doubles, and
 * it stops listening on cancel. The low-power channel sends the power-save state when it is first
 * listened to and again after the power-save broadcast.
 */
package testing

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class TiltTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

  private fun reading(type: Int, vararg xyz: Float) =
    SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), xyz).build()

  @Test
  fun samplesFollowTheGravitySensorAndLowPowerFollowsBatterySaver() {
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
    val dart = Dart().launch()
    val samples = dart.listen("coiai/tilt/samples")
    sensors.sendSensorEventToListeners(reading(Sensor.TYPE_GRAVITY, 0.5f, 9.5f, 1f))
    sensors.sendSensorEventToListeners(reading(Sensor.TYPE_GRAVITY, -1f, 0f, 9.75f))
    dart.idle()
    dart.cancel("coiai/tilt/samples")
    // Sent after cancel: the reading must not reach samples, and the listener list must already be
    // empty.
    sensors.sendSensorEventToListeners(reading(Sensor.TYPE_GRAVITY, 1f, 1f, 1f))
    dart.idle()
    assertEquals(emptyList<Any?>(), sensors.listeners)
    // Floats come back as doubles; 0.5f and 9.75f stay exactly 0.5 and 9.75 because both are exact
    // in binary.
    assertEquals(listOf(listOf(0.5, 9.5, 1.0), listOf(-1.0, 0.0, 9.75)), samples)

    val lowPower = dart.listen("coiai/tilt/low-power")
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
    app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    dart.idle()
    // false is the state at listen time, and true is the state after the broadcast.
    assertEquals(listOf(false, true), lowPower)
  }

  /** No gravity sensor: the accelerometer feeds the stream; a second listen replaces the first. */
  @Test
  fun accelerometerStandsInAndASecondListenLeavesOneListener() {
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    val dart = Dart().launch()
    val first = dart.listen("coiai/tilt/samples")
    val second = dart.listen("coiai/tilt/samples")
    // The second listen replaces the first listener, so one sensor listener remains and only
    // second receives the reading.
    assertEquals(1, sensors.listeners.size)
    sensors.sendSensorEventToListeners(reading(Sensor.TYPE_ACCELEROMETER, 0f, 9.5f, 2f))
    dart.idle()
    assertEquals(emptyList<Any?>(), first)
    assertEquals(listOf(listOf(0.0, 9.5, 2.0)), second)
  }
}
