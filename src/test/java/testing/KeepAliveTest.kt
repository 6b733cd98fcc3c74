/*
 * Robolectric tests for the im_keepalive channel and ImKeepAliveService. start calls the channel
 * like Dart, then builds the service from the intent Robolectric recorded, because the sandbox
 * does not run started services itself. The tests check the ongoing notification, background
 * heartbeats to Dart, finish handling and restart after task removal.
 */
package testing

import android.app.Notification
import android.app.NotificationManager
import com.elrofen.coiai.ImKeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dart = Dart().launch()

  private fun keepAlive(method: String, args: Any? = null) = dart.call("com.cryptosee/im_keepalive", method, args).value

  /** Starts keep-alive as Dart does, then creates the service the system would start. */
  private fun start(title: String = "Online", text: String = "Listening") =
    keepAlive("start", mapOf("channelName" to "Background", "title" to title, "text" to text)).let {
      Robolectric.buildService(ImKeepAliveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

  private fun heartbeats() = dart.received.count { it.first == "com.cryptosee/im_keepalive onBackgroundHeartbeat" }

  @Test
  fun startShowsTheOngoingNotificationAndStopEndsIt() {
    start()
    // The service's ongoing notification is posted under id 2001, the id the alert tests expect
    // message notifications to leave free.
    val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001)
    assertEquals("Online", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Listening", shown.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags and Notification.FLAG_ONGOING_EVENT)
    assertEquals(true, keepAlive("isRunning"))
    keepAlive("stop")
    assertEquals(false, keepAlive("isRunning"))
    assertEquals(ImKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun heartbeatOnlyWhileNotResumedAndFinishMovesTheTaskBack() {
    start()
    // Three minutes of looper time with the activity resumed bring no heartbeat. After pause, the
    // same span brings exactly one.
    ShadowLooper.idleMainLooper(180_000, MILLISECONDS)
    assertEquals(0, heartbeats())
    dart.controller.pause()
    ShadowLooper.idleMainLooper(180_000, MILLISECONDS)
    assertEquals(1, heartbeats())
    // finish is expected not to mark the activity as finishing, so the activity stays alive.
    dart.activity.finish()
    assertFalse(dart.activity.isFinishing)
    keepAlive("stop")
  }

  /** Swiping the task away restarts the service while it runs, and not once it was stopped. */
  @Test
  fun swipingTheTaskAwayRestartsOnlyARunningService() {
    val service = start().get()
    // While the service runs, task removal starts it again. After stop, the same call starts
    // nothing.
    service.onTaskRemoved(dart.activity.intent)
    assertEquals(ImKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    keepAlive("stop")
    service.onTaskRemoved(dart.activity.intent)
    assertNull(shadowOf(app).nextStartedService)
  }
}
