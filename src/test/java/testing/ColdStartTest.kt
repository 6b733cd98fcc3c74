/*
 * Checks a cold launch of MainActivity with a deep-link intent. It verifies that notification
 * channels exist, that every listed channel handler is registered on the engine, and that the
 * launch payload can be read once.
 */
package testing

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColdStartTest {
  @Test
  fun coldStartCreatesChannelsRegistersEveryChannelAndParksTheDeepLinkOnce() {
    // The link's query carries targetId, which the payload is expected to expose as its own key
    // beside the full link.
    val intent = Intent(Intent.ACTION_MAIN).setData(Uri.parse("coiai://chat?targetId=u1"))
    val dart = Dart().launch(intent)
    val nm = RuntimeEnvironment.getApplication()
      .getSystemService(NotificationManager::class.java)
    assertNotNull(nm!!.getNotificationChannel("coiai_msg_v5"))
    // handlers maps registered channel names, so this checks registration only, not what each
    // handler answers.
    assertTrue(dart.activity.flutterEngine!!.dartExecutor.handlers.keys.containsAll(listOf(
      "com.coiai/android_push_deeplink", "com.coiai/im_alert_sound", "com.coiai/app_installer",
      "com.cryptosee/im_keepalive", "coiai/tilt/samples", "coiai/tilt/low-power",
      "cn.rongcloud.im.flutter/file_metadata", "cn.rongcloud.im.flutter/android_push",
    )))
    assertEquals("2.7.72-8892", dart.call("com.coiai/im_alert_sound", "getBuildStamp").value)
    val payload = dart.call("com.coiai/android_push_deeplink", "consumeInitialPushPayload").value as Map<*, *>
    assertEquals("coiai://chat?targetId=u1", payload["deep_link"])
    assertEquals("u1", payload["targetId"])
    // A second consume answers null, so the payload is handed over at most once per launch.
    assertNull(dart.call("com.coiai/android_push_deeplink", "consumeInitialPushPayload").value)
  }
}
