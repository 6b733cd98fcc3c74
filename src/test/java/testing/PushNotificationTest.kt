/*
 * Sends the app's PUSH_MESSAGE broadcast and checks the notification it posts on the rcim_push
 * channel. Tapping that notification goes through RongBridgeActivity, which is expected to open
 * MainActivity and to mark the event clicked in PushEventStore. The new intent on MainActivity
 * then reaches Dart as onPushTapped, carrying the event id and data. A second test expects one
 * notification per event id and none for a blank body.
 */
package testing

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.elrofen.coiai.MainActivity
import io.rong.im.flutter.push.PushEventStore
import io.rong.push.notification.RongBridgeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
  private val dart = Dart().launch()
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)!!

  @After fun close() = dart.close()

  private fun push(eventId: String, body: String) {
    // setPackage limits the broadcast to this app's receivers.
    app.sendBroadcast(Intent("io.rong.im.flutter.PUSH_MESSAGE").setPackage(app.packageName)
      .putExtra("rcim_title", "Ann").putExtra("rcim_body", body)
      .putExtra("rcim_event_id", eventId).putExtra("rcim_data", """{"targetId":"u1"}"""))
    dart.idle()
  }

  private fun shown() = shadowOf(manager).allNotifications.filter { it.channelId == "rcim_push" }

  @Test
  fun pushMessageShowsANotificationWhoseTapReachesDart() {
    push("evt-1", "hello")
    val shown = shown().single()
    assertEquals("hello", shown.extras.getString(Notification.EXTRA_TEXT))
    // The bridge is built from the intent saved in the notification's content PendingIntent, as a
    // tap would deliver it.
    val bridge = Robolectric.buildActivity(RongBridgeActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
    val open = shadowOf(bridge.get()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, open.component?.className)
    assertTrue(PushEventStore(app).wasClicked("evt-1"))
    dart.controller.newIntent(open)
    val tapped = dart.await("com.coiai/android_push_deeplink onPushTapped")
    assertEquals(mapOf("rcim_click_event_id" to "evt-1", "rcim_data" to """{"targetId":"u1"}"""), tapped)
  }

  @Test
  fun anEventShowsOnceAndABlankBodyNever() {
    push("evt-1", "hello")
    assertEquals(1, shown().size)
    // cancelAll empties the shade, so the empty list below shows that evt-1 was not posted again,
    // not merely that it is still showing.
    manager.cancelAll()
    push("evt-1", "hello")
    push("evt-2", "  ")
    assertEquals(emptyList<Notification>(), shown())
  }
}
