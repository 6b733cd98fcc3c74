/*
 * Checks that both WeChat entry activities are exported, so another app can start them, and that
 * each one finishes itself during setup.
 */
package testing

import android.app.Activity
import android.content.ComponentName
import com.zaldalor.cwfyb.call.wxapi.WXEntryActivity
import com.zaldalor.cwfyb.call.wxapi.WXPayEntryActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeChatEntryTest {
  @Test
  fun entryScreensAreExportedAndOpenThenClose() {
    val app = RuntimeEnvironment.getApplication()
    for (screen in listOf<Class<out Activity>>(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
      assertTrue(app.packageManager.getActivityInfo(ComponentName(app, screen), 0).exported)
      // isFinishing right after setup means finish was called during create, start or resume.
      assertTrue(Robolectric.buildActivity(screen).setup().get().isFinishing)
    }
  }
}
