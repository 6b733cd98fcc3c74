/*
 * Robolectric tests for the battery-exemption and flavor channels. They call the channels as Dart
 * would and read the answers, plus any started activity, from Robolectric shadows.
 */
package testing

import android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.os.PowerManager
import android.provider.Settings
import com.elrofen.coiai.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryAndFlavorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val battery = "com.cryptosee/im_battery"

  @Test
  fun batteryChannelReadsTheExemptionAndOpensTheSystemPage() {
    // With the permission granted and no exemption yet, the request opens the system page and
    // answers true.
    shadowOf(app).grantPermissions(REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    val dart = Dart().launch()
    assertEquals(false, dart.call(battery, "isIgnoringBatteryOptimizations").value)
    assertEquals(true, dart.call(battery, "requestIgnoreBatteryOptimizations").value)
    val page = shadowOf(dart.activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.action)
    assertEquals("package:${app.packageName}", page.dataString)

    // Marking the package exempt in the shadow PowerManager flips the next read to true without
    // relaunching anything.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, dart.call(battery, "isIgnoringBatteryOptimizations").value)
  }

  /** The page is not opened once the app is exempt, nor without the permission. */
  @Test
  fun requestAnswersFalseWithoutAPageWhenExemptOrNotPermitted() {
    val dart = Dart().launch()
    // Without the permission the request answers false. The next call has the permission but the
    // app is already exempt, so both early-exit branches are covered.
    assertEquals(false, dart.call(battery, "requestIgnoreBatteryOptimizations").value)
    shadowOf(app).grantPermissions(REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(false, dart.call(battery, "requestIgnoreBatteryOptimizations").value)
    // Neither refused request queued an activity.
    assertNull(shadowOf(dart.activity).nextStartedActivity)
  }

  @Test
  fun flavorChannelAnswersTheBuildFlavor() {
    // The channel returns BuildConfig.FLAVOR unchanged.
    assertEquals(BuildConfig.FLAVOR, Dart().launch().call("com.coiai/app_flavor", "getFlavor").value)
  }
}
