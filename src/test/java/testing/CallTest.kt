/*
 * Robolectric tests for incoming-call notifications and ringback on the im_alert_sound channel.
 * MediaPlayers are recorded before the activity launches, so the ringtone and ringback players can
 * be checked by raw resource and playing state. The vibrator is read through its shadow.
 */
package testing

import android.app.Notification
import android.app.NotificationManager
import android.os.VibratorManager
import com.elrofen.coiai.MainActivity
import com.elrofen.coiai.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

@RunWith(RobolectricTestRunner::class)
class CallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
  private val players = recordPlayers()
  private val dart = Dart().launch()

  private fun alert(method: String, args: Any? = null) = dart.call("com.coiai/im_alert_sound", method, args).value

  @Test
  fun callRingsAndOpensTheAppAndDeclineStopsRingingAndCancelsIt() {
    alert("showNativeNotification", mapOf("id" to 9, "title" to "Bob", "targetId" to "u2", "isCall" to true))
    val call = shadowOf(nm).getNotification(9)
    // A call notification uses the silent call channel with CallStyle. The sound comes instead
    // from a looping ringtone player, together with the vibrator.
    assertEquals("coiai_call_v5_silent", call.channelId)
    assertEquals(Notification.CallStyle::class.java.name, call.extras.getString(Notification.EXTRA_TEMPLATE))
    val ring = players.single()
    val ringState = shadowOf(ring)
    assertEquals(R.raw.im_call_ringtone, ringState.sourceResId)
    assertTrue(ring.isPlaying && ring.isLooping && vibrator.isVibrating)
    // Showing a call also starts MainActivity.
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    // The decline action is found by its intent extra rather than by its position among the
    // actions.
    val decline = call.actions.first { shadowOf(it.actionIntent).savedIntent.hasExtra("coiai_call_notif_decline") }
    dart.controller.newIntent(shadowOf(decline.actionIntent).savedIntent)
    // Delivering the decline intent stops the ringtone and the vibration, and removes notification
    // 9.
    assertFalse(ringState.state == STARTED || vibrator.isVibrating)
    assertNull(shadowOf(nm).getNotification(9))
    // A decline is no tap: Dart is not told to open the call.
    assertEquals(emptyList<Any>(), dart.received.filter { it.first.endsWith(" onPushTapped") })
  }

  @Test
  fun ringbackLoopsUntilStopped() {
    alert("startCallRingback")
    val ringback = players.single()
    assertEquals(R.raw.im_call_ringback, shadowOf(ringback).sourceResId)
    assertTrue(ringback.isPlaying && ringback.isLooping)
    // stopCallRingtone also stops the ringback player.
    alert("stopCallRingtone")
    assertFalse(shadowOf(ringback).state == STARTED)
  }
}
