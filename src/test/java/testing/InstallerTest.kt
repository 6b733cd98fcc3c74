/*
 * Robolectric tests for installApk on the app_installer channel, using a three-byte file in the
 * cache as the APK. A launched installer is recognised by a VIEW intent carrying a FileProvider
 * content URI and the package-archive type.
 */
package testing

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val apk = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
  private val dart = Dart().launch()

  init {
    // Denied by default, so each test takes the settings branch unless it grants the permission
    // itself.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
  }

  private fun install(path: String) = dart.call("com.coiai/app_installer", "installApk", mapOf("filePath" to path)).value

  private fun assertInstallerOpened() {
    val viewer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, viewer.action)
    assertEquals("content://com.zaldalor.cwfyb.call.ota.fileprovider/cache/update.apk", viewer.dataString)
    assertEquals("application/vnd.android.package-archive", viewer.type)
  }

  @Test
  fun installApkWithPermissionOpensTheInstallerOnAFileProviderUri() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(mapOf("ok" to true, "needsPermission" to false, "reason" to "installer_launched"), install(apk.path))
    assertInstallerOpened()
  }

  @Test
  fun resultsComeInOrderAndMissingPermissionInstallsOnResumeOnceGranted() {
    // A blank path fails first, then a missing file. Neither answer carries needsPermission,
    // although the permission is still denied.
    assertEquals(mapOf("ok" to false, "reason" to "empty_path"), install(" "))
    assertEquals(mapOf("ok" to false, "reason" to "file_missing"), install(File(app.cacheDir, "none.apk").path))
    assertEquals(mapOf("ok" to true, "needsPermission" to true, "reason" to "permission_settings_opened"), install(apk.path))
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.zaldalor.cwfyb.call", settings.dataString)
    // A resume while permission is still denied starts nothing. Once it is granted, the next
    // resume opens the installer for the pending APK.
    dart.controller.pause().resume()
    assertNull(shadowOf(app).nextStartedActivity)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    dart.controller.pause().resume()
    assertInstallerOpened()
  }
}
