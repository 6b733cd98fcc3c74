/*
 * Feeds a token refresh to each vendor's receiver or service, in the form that vendor's SDK
 * delivers it. Each refresh follows a configure for the matching maker. Dart is expected to get a
 * tokenChanged with the refreshed token and a revision one above the first token's. A Huawei token
 * error then reaches Dart as a pushError with vendor, code and message.
 */
package testing

import android.content.Intent
import com.hihonor.push.sdk.HonorMessageService
import com.huawei.hms.push.HmsMessageService
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.PushMessageReceiver
import io.rong.im.flutter.push.vendor.HonorPushService
import io.rong.im.flutter.push.vendor.HuaweiPushService
import io.rong.im.flutter.push.vendor.VivoPushReceiver
import io.rong.im.flutter.push.vendor.XiaomiPushReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTokenCallbackTest {
  private val dart = Dart()
  private val app = RuntimeEnvironment.getApplication()

  @After fun close() = dart.close()

  private fun hms(event: String, extra: String, value: String) {
    val intent = Intent(HmsMessageService.ACTION_MESSAGING_EVENT)
      .putExtra(HmsMessageService.EXTRA_EVENT, event).putExtra(extra, value)
    // startCommand passes the intent the service was built with, and every call builds a new
    // service instance.
    Robolectric.buildService(HuaweiPushService::class.java, intent).create().startCommand(0, 1)
  }

  @Test
  fun vendorTokenRefreshesAndErrorsReachDart() {
    dart.launch()
    // Each entry holds the maker to fake, the vendor name expected in tokenChanged, and a function
    // that delivers a token string as that vendor's SDK does.
    val refreshes = listOf<Triple<String, String, (String) -> Unit>>(
      Triple("Xiaomi", "MI") { t ->
        XiaomiPushReceiver().onReceive(app, Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
          .putExtra(PushMessageReceiver.EXTRA_COMMAND, MiPushClient.COMMAND_REGISTER)
          .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
          .putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, arrayListOf(t)))
      },
      Triple("vivo", "VIVO") { t ->
        VivoPushReceiver().onReceive(app, Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
          .putExtra(OpenClientPushMessageReceiver.EXTRA_EVENT, OpenClientPushMessageReceiver.EVENT_REG_ID)
          .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, t))
      },
      Triple("HONOR", "HONOR") { t ->
        val intent = Intent(HonorMessageService.ACTION_MESSAGING_EVENT)
          .putExtra(HonorMessageService.EXTRA_EVENT, HonorMessageService.EVENT_NEW_TOKEN)
          .putExtra(HonorMessageService.EXTRA_TOKEN, t)
        // Honor and Huawei tokens come in through a service start, while MI and VIVO tokens come
        // in through receivers called directly.
        Robolectric.buildService(HonorPushService::class.java, intent).create().startCommand(0, 1)
      },
      Triple("HUAWEI", "HW") { t -> hms(HmsMessageService.EVENT_NEW_TOKEN, HmsMessageService.EXTRA_TOKEN, t) },
    )
    for ((maker, vendor, refresh) in refreshes) {
      setPushDevice(maker)
      dart.configurePush()
      // Filtered by vendor, since received still holds the earlier makers' tokens.
      val first = dart.await(TOKEN_CHANGED) { it["vendor"] == vendor }
      refresh("$vendor-refreshed")
      // The refreshed token is named after its vendor, for example "HW-refreshed", so this await
      // cannot match the first token.
      val next = dart.await(TOKEN_CHANGED) { it["token"] == "$vendor-refreshed" }
      assertEquals(vendor, next["vendor"])
      // A refresh raises the revision by exactly one, for example from 1 to 2.
      assertEquals(first["revision"] as Long + 1, next["revision"])
    }
    // The error text is passed in EXTRA_ERROR_MESSAGE and comes back to Dart as message, with code
    // token_failed.
    hms(HmsMessageService.EVENT_TOKEN_ERROR, HmsMessageService.EXTRA_ERROR_MESSAGE, "HMS down")
    assertEquals(mapOf("vendor" to "HW", "code" to "token_failed", "message" to "HMS down"), dart.await("$PUSH_CHANNEL pushError"))
  }
}
