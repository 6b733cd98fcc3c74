/*
 * Exercises the push channel's configure call as Dart sends it, with the device maker faked
 * through Build.MANUFACTURER. The reply lists the enabled vendors, the tokens already stored and
 * per-vendor errors. Tokens then reach Dart as tokenChanged messages that carry vendor, token and
 * a revision. The top-level helpers are shared with PushTokenCallbackTest. The tests cover the
 * vendor chosen per maker, the MI retry, the revision rule, an overtaken configure and the inputs
 * that are rejected.
 */
package testing

import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

const val PUSH_CHANNEL = "cn.rongcloud.im.flutter/android_push"
/**
 * await matches messages by channel and method joined with one space.
 */
const val TOKEN_CHANGED = "$PUSH_CHANNEL tokenChanged"
/**
 * Full MI and OPPO credential pairs plus the HW, VIVO and FCM switches.
 */
val PUSH_OPTIONS = mapOf(
  "idMI" to "mi-id", "appKeyMI" to "mi-key", "appKeyOPPO" to "oppo-key", "appSecretOPPO" to "oppo-secret",
  "enableHWPush" to true, "enableVIVOPush" to true, "enableFCM" to true,
)

/**
 * MANUFACTURER is a static final field of Build, so it is written by reflection.
 */
fun setPushDevice(maker: String) = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)

/** Calls configure as Dart does; answers the reply map, or the error code. */
fun Dart.configurePush(options: Map<String, Any> = PUSH_OPTIONS, version: Int = 1): Any? {
  val reply = call(PUSH_CHANNEL, "configure", mapOf("protocolVersion" to version, "enablePush" to true, "pushOptions" to options))
  // An error code takes precedence over a value, so callers cast the result to a Map only where no
  // error is expected.
  return reply.error ?: reply.value
}

/**
 * Gives (vendor, code) pairs in the order of the reply's errors list; a reply with no errors list
 * fails on the cast.
 */
fun Map<*, *>.pushErrorCodes() = (this["errors"] as List<*>).map { (it as Map<*, *>)["vendor"] to it["code"] }

@RunWith(RobolectricTestRunner::class)
class PushConfigureTest {
  private val dart = Dart()

  @After fun close() = dart.close()

  @Test
  fun configureOnXiaomiRegistersMiAndReportsItsTokenToDart() {
    setPushDevice("Xiaomi")
    dart.launch()
    val reply = dart.configurePush() as Map<*, *>
    assertEquals(listOf("MI", "FCM"), reply["enabledVendors"])
    // FCM is listed as enabled and is also reported as missing_adapter.
    assertEquals(listOf("FCM" to "missing_adapter"), reply.pushErrorCodes())
    val token = dart.await(TOKEN_CHANGED)
    assertEquals("MI", token["vendor"])
    assertEquals(1L, token["revision"])
    assertTrue((token["token"] as String).isNotBlank())
    assertEquals(true, dart.call("com.coiai/android_push_deeplink", "hasVendorPushToken").value)
  }

  /** Xiaomi registration is retried 8 s after configure when no MI token was stored by then. */
  @Test
  fun xiaomiRegistrationIsRetriedAfterEightSecondsWithoutAStoredToken() {
    setPushDevice("Xiaomi")
    dart.launch()
    dart.configurePush()
    dart.await(TOKEN_CHANGED)
    // As if the new registration's result had not arrived: the retry registers again.
    dart.activity.getSharedPreferences("rcim_android_push_tokens", 0).edit().clear().commit()
    // Cleared so that the await below can be met only by the retry's token, not by the one from
    // configure.
    dart.received.clear()
    // Only device time moves, reaching the 8,000 ms after configure at which the retry is
    // expected.
    ShadowSystemClock.advanceBy(Duration.ofMillis(8_000))
    assertEquals("MI", dart.await(TOKEN_CHANGED)["vendor"])
  }

  @Test
  fun eachMakerGetsItsOwnVendorAndToken() {
    dart.launch()
    for ((maker, vendor) in listOf("OPPO" to "OPPO", "HUAWEI" to "HW", "vivo" to "VIVO", "HONOR" to "HONOR")) {
      setPushDevice(maker)
      assertEquals(maker.lowercase(), dart.call(PUSH_CHANNEL, "getDeviceManufacturer").value)
      assertEquals(listOf(vendor, "FCM"), (dart.configurePush() as Map<*, *>)["enabledVendors"])
      // Filtered by vendor, because received still holds tokens from the earlier makers in this
      // loop.
      val token = dart.await(TOKEN_CHANGED) { it["vendor"] == vendor }
      assertEquals(1L, token["revision"])
      assertTrue((token["token"] as String).isNotBlank())
    }
  }

  @Test
  fun sameOptionsKeepTokenAndRevisionNewCredentialsBumpTheRevision() {
    setPushDevice("Xiaomi")
    dart.launch()
    dart.configurePush()
    val token = dart.await(TOKEN_CHANGED)
    dart.received.clear()
    // The same options answer the stored token in tokens at once, and the same token and revision
    // arrive again.
    assertEquals(listOf(token), (dart.configurePush() as Map<*, *>)["tokens"])
    assertEquals(token, dart.await(TOKEN_CHANGED))
    // One changed MI credential empties tokens in the reply; the re-registration keeps the token
    // string but raises the revision to 2.
    val reply = dart.configurePush(PUSH_OPTIONS + ("appKeyMI" to "mi-key-2")) as Map<*, *>
    assertEquals(emptyList<Any>(), reply["tokens"])
    dart.await(TOKEN_CHANGED) { it["revision"] == 2L && it["token"] == token["token"] }
  }

  /** A configure overtaken by a second one before its token store work ends is still answered. */
  @Test
  fun aConfigureOvertakenByAnotherIsStillAnswered() {
    setPushDevice("Xiaomi")
    dart.launch()
    // send does not wait, so the second configure starts before the first is answered; first holds
    // its single reply afterwards.
    val first = dart.send(PUSH_CHANNEL, "configure", mapOf("protocolVersion" to 1, "enablePush" to true, "pushOptions" to PUSH_OPTIONS))
    assertEquals(listOf("MI", "FCM"), (dart.configurePush() as Map<*, *>)["enabledVendors"])
    assertEquals(listOf("MI", "FCM"), (first.single().value as Map<*, *>)["enabledVendors"])
  }

  @Test
  fun halfCredentialsAndOtherProtocolVersionsAreRejected() {
    setPushDevice("Xiaomi")
    dart.launch()
    // idMI without appKeyMI and appSecretOPPO without appKeyOPPO are half pairs, so MI and OPPO
    // get invalid_config and only FCM stays enabled.
    val reply = dart.configurePush(mapOf("idMI" to "mi-id", "appSecretOPPO" to "oppo-secret", "enableFCM" to true)) as Map<*, *>
    assertEquals(listOf("MI" to "invalid_config", "OPPO" to "invalid_config", "FCM" to "missing_adapter"), reply.pushErrorCodes())
    assertEquals(listOf("FCM"), reply["enabledVendors"])
    // protocolVersion 2 answers the invalid_arguments error code instead of a map.
    assertEquals("invalid_arguments", dart.configurePush(version = 2))
  }
}
