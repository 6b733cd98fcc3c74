package com.elrofen.coiai

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Lets Flutter read the battery-optimization exemption and open the system page that asks for it.
 */
object ImBatteryChannel {
    private const val CHANNEL = "com.cryptosee/im_battery"

    fun setup(activity: MainActivity, flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isIgnoringBatteryOptimizations" -> {
                        result.success(isIgnoring(activity))
                    }
                    "requestIgnoreBatteryOptimizations" -> {
                        result.success(openExemptionPage(activity))
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun isIgnoring(activity: MainActivity): Boolean = runCatching {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.isIgnoringBatteryOptimizations(activity.packageName) == true
    }.getOrDefault(false)

    /**
     * Opens the page the same way ImKeepAliveService does. The system page closes itself when the
     * permission is missing or the app is already exempt, so both cases answer false without
     * launching it.
     */
    private fun openExemptionPage(activity: MainActivity): Boolean = runCatching {
        val granted = ContextCompat.checkSelfPermission(
            activity,
            android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted || isIgnoring(activity)) return@runCatching false
        // 直接打开系统「忽略电池优化」授权页
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}"),
        )
        activity.startActivity(intent)
        true
    }.getOrDefault(false)
}
