/*
 * Robolectric tests that call the im_alert_sound channel the way Dart would, then inspect the
 * shadow NotificationManager, its channels and the recorded MediaPlayers. Tap intents are fed back
 * into the activity to check what reaches Dart.
 */
package testing

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import com.elrofen.coiai.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertSoundTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val dart = Dart().launch()

  private fun alert(method: String, args: Any? = null) = dart.call("com.coiai/im_alert_sound", method, args).value
  private fun posted(id: Int) = shadowOf(nm).getNotification(id)

  @Test
  fun twoMessagesPostOnTheirChannelsAndATapReachesDart() {
    alert("showNativeNotification", mapOf("id" to 7, "title" to "Ann", "body" to "hi", "targetId" to "u1"))
    alert("showNativeNotification", mapOf("id" to 0, "title" to "Team", "body" to "yo", "targetId" to "g1",
      "isGroup" to true, "playSound" to false))
    assertEquals("coiai_msg_v5", posted(7).channelId)
    // A message sent with id 0 is expected under id 2002, and turning playSound off puts it on the
    // silent channel.
    assertEquals("coiai_msg_v5_silent", posted(2002).channelId)
    assertEquals("u1", shadowOf(posted(7).contentIntent).savedIntent.getStringExtra("sendID"))
    // Delivering the saved content intent to the activity as a new intent plays the tap. Idling
    // the main looper then lets the deep-link call reach Dart.
    dart.controller.newIntent(shadowOf(posted(2002).contentIntent).savedIntent)
    dart.idle()
    assertEquals("com.coiai/android_push_deeplink onPushTapped" to
      mapOf("isFromPush" to "1", "sendName" to "Team", "isCallInvite" to "0", "groupID" to "g1"), dart.received.last())
  }

  @Test
  fun channelChoiceIdMappingAndCancelRulesSpareTheKeepAliveId() {
    alert("showNativeNotification", mapOf("id" to 2001, "title" to "A", "enableVibration" to false))
    // Id 2001 is not used as given. The message lands under 2002, and nothing is posted under
    // 2001.
    assertEquals("coiai_msg_v5_novib", posted(2002).channelId)
    assertNull(posted(2001))
    // A keep-alive notification is posted directly under 2001, so the cancel calls below can be
    // shown to leave it alone.
    nm.notify(2001, Notification.Builder(app, "im_keepalive").setSmallIcon(R.drawable.ic_im_keepalive).build())
    alert("showNativeNotification", mapOf("id" to 57, "title" to "B"))
    alert("cancelNativeNotification", mapOf("id" to 2001))
    assertNotNull(posted(2001))
    alert("cancelAllNativeNotifications")
    // After cancel-all only the 2001 notification remains, so the id-57 message was removed.
    assertEquals(listOf(2001), nm.activeNotifications.map { it.id })
  }

  @Test
  fun dynamicChannelsSkipAnEmptyId() {
    val before = nm.notificationChannels.size
    // The blank group id is skipped, so exactly three channels are added rather than four.
    alert("ensureDynamicPushChannels", mapOf("miPrivateChannelId" to "p1", "miGroupChannelId" to " ",
      "miCallChannelId" to "c1", "oppoChannelId" to "o1"))
    listOf("p1", "c1", "o1").forEach { assertNotNull(nm.getNotificationChannel(it)) }
    assertEquals(before + 3, nm.notificationChannels.size)
  }

  @Test
  fun notificationSoundPlaysOnlyInNormalRingerMode() {
    // Recording players makes MediaPlayer.create succeed and captures each player it builds.
    val players = recordPlayers()
    val audio = app.getSystemService(AudioManager::class.java)!!
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    alert("playNotificationSound")
    assertEquals(R.raw.im_msg_received, shadowOf(players.single()).sourceResId)
    assertTrue(players.single().isPlaying)
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    alert("playNotificationSound")
    // In silent ringer mode no second player is created.
    assertEquals(1, players.size)
  }
}
