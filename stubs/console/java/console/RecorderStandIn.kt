// Stands in for the camera's encoder behind the app's MediaRecorder, which Robolectric leaves
// without output: while it records, the output file that the app set grows as an encoder's would,
// by the bit rates that the app set times the device time recorded (plain bytes, no real video).
// Releasing it ends the recording. The console registers it; tests may too.
package console

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class RecorderStandIn : ShadowMediaRecorder() {
  private var startedAt = 0L
  private val clock = Handler(Looper.getMainLooper())
  private val tick = object : Runnable {
    override fun run() { grow(); clock.postDelayed(this, 100) }
  }

  @Implementation
  override fun start() {
    super.start()
    startedAt = SystemClock.elapsedRealtime()
    grow()
    clock.postDelayed(tick, 100)
  }

  @Implementation
  override fun stop() {
    clock.removeCallbacks(tick)
    grow()
    super.stop()
  }

  @Implementation
  override fun release() {
    clock.removeCallbacks(tick)
    super.release()
  }

  @Synchronized
  private fun grow() {
    val bits = (SystemClock.elapsedRealtime() - startedAt) * (videoEncodingBitRate + audioEncodingBitRate) / 1000
    RandomAccessFile(outputPath, "rw").use { it.setLength(bits / 8) }
  }
}
