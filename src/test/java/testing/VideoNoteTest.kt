package testing

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.TextureView
import console.RecorderStandIn
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderStandIn::class])
class VideoNoteTest {
  private val app = RuntimeEnvironment.getApplication()
  private val ch = "coiai/video_note"

  /** A front camera "0" and a back camera "1", as ShadowCameraManager offers them. */
  private fun addCameras() = listOf("0" to LENS_FACING_FRONT, "1" to LENS_FACING_BACK).forEach { (id, facing) ->
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == LENS_FACING_FRONT) 270 else 90)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
  }

  /** Creates the preview platform view and gives its TextureView a surface, as Flutter does. */
  private fun preview(dart: Dart) {
    val factory = dart.activity.flutterEngine!!.platformViewsController.registry.factories["coiai/video_note_preview"]!!
    val view = factory.create(dart.activity, 1, mapOf("front" to true)).view as TextureView
    view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
    idleCamera()
  }

  /** Runs what is due on the controller's background looper. */
  private fun idleCamera() = ShadowLooper.getAllLoopers()
    .filter { it !== Looper.getMainLooper() && it.thread.isAlive }
    .forEach { runCatching { shadowOf(it).idle() } }

  private fun openedCamera() = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice").id

  /** Front preview open, then a recording started on the front camera. */
  private fun recording(): Dart {
    addCameras()
    val dart = Dart().launch()
    preview(dart)
    assertEquals("0", openedCamera())
    assertEquals(true, dart.call(ch, "startRecording", mapOf("front" to true)).value)
    return dart
  }

  @Test
  fun previewRecordSwitchTorchAndStop() {
    val dart = recording()
    assertEquals(false, dart.call(ch, "toggleTorch").value)
    assertNull(dart.call(ch, "switchCamera").value)
    idleCamera()
    assertEquals("1", openedCamera())
    assertEquals(true, dart.call(ch, "toggleTorch").value)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    // One second at the 2 Mbit/s video and 96 kbit/s audio rates that the app sets.
    val video = File(dart.call(ch, "stopRecording").value as String)
    assertEquals(app.cacheDir, video.parentFile)
    assertEquals(262_000L, video.length())
  }

  /** A cancel is not held back by the 650 ms minimum: it answers at once, device time standing still. */
  @Test
  fun cancelAnswersNullAtOnceAndLeavesNoFile() {
    val dart = recording()
    assertNull(dart.call(ch, "stopRecording", mapOf("cancel" to true)).value)
    assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("coiai_vnote_") })
  }

  @Test
  fun aStopWithin650msOfTheStartAnswersOnlyWhen650msHavePassed() {
    val dart = recording()
    ShadowSystemClock.advanceBy(Duration.ofMillis(200))
    val answers = dart.send(ch, "stopRecording")
    idleCamera(); dart.idle()
    assertEquals(emptyList<Reply>(), answers)
    ShadowSystemClock.advanceBy(Duration.ofMillis(449))
    idleCamera(); dart.idle()
    assertEquals(emptyList<Reply>(), answers)
    ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    val deadline = System.currentTimeMillis() + 5_000
    while (answers.isEmpty() && System.currentTimeMillis() < deadline) { idleCamera(); dart.idle(); Thread.sleep(10) }
    // The recording stopped at 650 ms: 650 ms at 2,096,000 bit/s.
    assertEquals(170_300L, File(answers.single().value as String).length())
  }

  /** A cancel while a stop waits for the 650 ms minimum ends the recording, and both are answered. */
  @Test
  fun aCancelWhileAStopWaitsAnswersBoth() {
    val dart = recording()
    ShadowSystemClock.advanceBy(Duration.ofMillis(200))
    val held = dart.send(ch, "stopRecording")
    idleCamera(); dart.idle()
    assertNull(dart.call(ch, "stopRecording", mapOf("cancel" to true)).value)
    assertEquals(listOf(Reply(null)), held)
  }

  @Test
  fun startAnswersFalseWithNoCamera() {
    val dart = Dart().launch()
    preview(dart)
    assertEquals(false, dart.call(ch, "startRecording", mapOf("front" to true)).value)
  }
}
