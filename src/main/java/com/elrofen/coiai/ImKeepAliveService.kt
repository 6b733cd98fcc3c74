/*
 * Runs a low-priority ongoing foreground service that Flutter starts and stops over a method
 * channel. While the service runs, it pings Flutter every three minutes whenever the activity is
 * not resumed. setup must be called with the activity and engine before any call arrives, because
 * it stores the application context and the channel in companion fields that the service instance
 * and the heartbeat read later. A start call asks for notification permission once per process,
 * schedules one-time settings prompts, records the active flag and launches the service.
 * onStartCommand then persists the notification text, so a sticky restart with a null intent
 * rebuilds the same notification. stop, onDestroy and onTimeout all clear running, which ends the
 * heartbeat loop.
 */
package com.elrofen.coiai

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * IM 后台保活前台服务。
 *
 * 由 Flutter 通过 method channel `com.cryptosee/im_keepalive` 控制启停。
 */
class ImKeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "im_keepalive"
        /**
         * The same id is passed on every startForeground, so repeated start calls replace the one
         * notification rather than adding another.
         */
        const val NOTIFICATION_ID = 2001
        private const val METHOD_CHANNEL = "com.cryptosee/im_keepalive"
        private const val PREFS = "im_keepalive"
        private const val KEY_CHANNEL_NAME = "channel_name"
        private const val KEY_TITLE = "title"
        private const val KEY_TEXT = "text"
        // 记录用户是否开启了保活，start 时置 true，stop 时置 false
        private const val KEY_WAS_ACTIVE = "was_active"
        /**
         * Set once the full-screen-intent settings page has been scheduled and never reset in this
         * code, so that prompt is scheduled at most once while the stored preferences survive.
         */
        private const val KEY_FSI_PROMPTED = "fsi_prompted_v1"
        // 电池优化豁免引导只提示一次
        private const val KEY_BATTERY_PROMPTED = "battery_prompted_v2"
        /**
         * Request code sent with the POST_NOTIFICATIONS request; the grant result is delivered to
         * the activity.
         */
        private const val REQUEST_NOTIFICATIONS = 9201

        // 每进程只申请一次通知权限，避免每次 start 都弹授权弹层
        @Volatile private var notifPermRequestedThisProcess = false
        // Activity 不在前台时周期唤醒 Flutter 侧的间隔
        private const val HEARTBEAT_INTERVAL_MS = 3 * 60L * 1000L

        /**
         * Set true by onStartCommand and false by stop, onDestroy and onTimeout. The heartbeat and
         * onTaskRemoved check it, and isRunning returns it to Flutter. Only this class can write
         * it.
         */
        @Volatile var running: Boolean = false
            private set

        /**
         * Must run before the first call from Flutter, since the handler reads the lateinit
         * appContext. Calling it again with another engine replaces activeMethodChannel with that
         * engine's channel.
         */
        fun setup(activity: MainActivity, flutterEngine: FlutterEngine) {
            // 保存 app 级 Context，stop 时用于清除 SharedPreferences 和停止服务
            appContext = activity.applicationContext
            val ch = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                METHOD_CHANNEL,
            )
            // 记录当前活跃 channel，供心跳回调 Flutter
            activeMethodChannel = ch
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> {
                        // Missing arguments fall back to the same defaults that onStartCommand
                        // uses when the preferences hold nothing.
                        val channelName = call.argument<String>("channelName")
                            ?: "Background connection"
                        val title = call.argument<String>("title") ?: "CoiAI"
                        val text = call.argument<String>("text")
                            ?: "Staying online to receive new messages"
                        // API 33+ 未授予通知权限时，通过 Activity 申请 POST_NOTIFICATIONS；
                        // 已授权则直接跳过。
                        var requestedNotifNow = false
                        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that
                        // the check is skipped and requestedNotifNow stays false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val granted = ContextCompat.checkSelfPermission(
                                activity,
                                android.Manifest.permission.POST_NOTIFICATIONS,
                            ) == PackageManager.PERMISSION_GRANTED
                            // Once the flag is set, later starts in the same process skip the
                            // request even if the user denied it, so those starts use the short
                            // prompt delays.
                            if (!granted && !notifPermRequestedThisProcess) {
                                // 每进程只申请一次
                                notifPermRequestedThisProcess = true
                                // This selects the longer delays for the two prompts: 1600 ms and
                                // 4200 ms instead of 250 ms and 2600 ms. The battery page and then
                                // the full-screen page therefore appear after the permission
                                // dialog.
                                requestedNotifNow = true
                                try {
                                    activity.requestPermissions(
                                        arrayOf(
                                            android.Manifest.permission.POST_NOTIFICATIONS,
                                        ),
                                        REQUEST_NOTIFICATIONS,
                                    )
                                } catch (_: Throwable) {}
                            }
                        }
                        // 稍后弹系统「忽略电池优化」授权页；若本次申请了通知权限，
                        // 延迟更长，让用户先处理通知授权。
                        maybePromptBatteryExemptionOnce(
                            activity,
                            if (requestedNotifNow) 1600L else 250L,
                        )
                        // Android 14+ 引导用户放行 USE_FULL_SCREEN_INTENT，仅首次弹设置页。
                        maybePromptFullScreenIntentOnce(
                            activity,
                            if (requestedNotifNow) 4200L else 2600L,
                        )
                        // Written before the service launches, so the flag is true even if both
                        // start attempts below fail.
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_WAS_ACTIVE, true)
                            .apply()
                        // The extras carry the text to onStartCommand, which stores them under the
                        // same keys as preferences.
                        val intent = Intent(appContext, ImKeepAliveService::class.java).apply {
                            putExtra(KEY_CHANNEL_NAME, channelName)
                            putExtra(KEY_TITLE, title)
                            putExtra(KEY_TEXT, text)
                        }
                        try {
                            // From API 26, a service started this way must call startForeground
                            // soon after, which onStartCommand does on every start. If this call
                            // throws, the plain startService fallback is tried.
                            ContextCompat.startForegroundService(appContext, intent)
                            result.success(true)
                        } catch (_: Throwable) {
                            try {
                                appContext.startService(intent)
                                result.success(true)
                            } catch (_: Throwable) {
                                // 启动失败也返回 true
                                result.success(true)
                            }
                        }
                    }
                    "stop" -> {
                        // 清除 was_active 并停止服务
                        running = false
                        if (::appContext.isInitialized) {
                            try { appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_WAS_ACTIVE, false).apply() } catch (_: Throwable) {}
                            try {
                                // stopService leads to onDestroy, which also cancels the
                                // heartbeat. running was cleared just before, so a heartbeat
                                // firing in between neither invokes Flutter nor re-posts.
                                appContext.stopService(Intent(appContext, ImKeepAliveService::class.java))
                            } catch (_: Throwable) {}
                        }
                        // Always reports true, even when stopService threw.
                        result.success(true)
                    }
                    "isRunning" -> result.success(running)
                    else -> result.notImplemented()
                }
            }
        }

        // 解除对 channel 的引用
        fun detachChannel() {
            // Afterwards heartbeats keep running, but the safe call on activeMethodChannel skips
            // the invoke until setup sets a new channel.
            activeMethodChannel = null
        }

        // 缓存 app 级 Context，MethodChannel 闭包不耦合 Activity
        @SuppressLint("StaticFieldLeak")
        private lateinit var appContext: Context

        // 供心跳回调 Flutter 的 channel
        @Volatile
        private var activeMethodChannel: MethodChannel? = null
        /**
         * Main-looper handler shared by the prompts and the heartbeat. removeCallbacks only
         * cancels posts of the same heartbeatRunnable object.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        // Android 14+ 且无法使用全屏通知时，延迟打开 USE_FULL_SCREEN_INTENT 设置页，只提示一次。
        private fun maybePromptFullScreenIntentOnce(activity: MainActivity, delayMs: Long) {
            // canUseFullScreenIntent exists only from API 34, so older versions return before
            // calling it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
            try {
                val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE)
                    as? NotificationManager ?: return
                // If the query throws, the result is treated as granted and no prompt is shown.
                val granted = try { nm.canUseFullScreenIntent() } catch (_: Throwable) { true }
                if (granted) return
                // 每安装只提示一次
                val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                if (sp.getBoolean(KEY_FSI_PROMPTED, false)) return
                // The flag is written before the delayed post runs. If the activity is not resumed
                // when the post fires, the page is never shown and not retried.
                sp.edit().putBoolean(KEY_FSI_PROMPTED, true).apply()

                mainHandler.postDelayed({
                    // isActivityResumed is read when the post fires, not when it was scheduled, so
                    // leaving the app during the delay cancels the prompt.
                    if (!MainActivity.isActivityResumed) return@postDelayed
                    try {
                        val intent = Intent(
                            "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                            Uri.parse("package:" + activity.packageName),
                        )
                        activity.startActivity(intent)
                    } catch (_: Throwable) {}
                }, delayMs)
            } catch (_: Throwable) {}
        }

        private fun maybePromptBatteryExemptionOnce(activity: MainActivity, delayMs: Long) {
            try {
                // If this permission is not granted, the method returns before the flag is
                // written, so a later start can try again.
                val granted = ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) return
                val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
                // An app that is already exempt returns without setting the flag, so if the
                // exemption is later revoked the prompt can still appear once.
                if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return

                val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                if (prefs.getBoolean(KEY_BATTERY_PROMPTED, false)) return
                // Same once-only rule as the full-screen prompt: the flag is marked before
                // posting, so a post dropped because the activity was not resumed is not retried.
                prefs.edit().putBoolean(KEY_BATTERY_PROMPTED, true).apply()

                mainHandler.postDelayed({
                    if (!MainActivity.isActivityResumed) return@postDelayed
                    try {
                        // 直接打开系统「忽略电池优化」授权页
                        val intent = Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${activity.packageName}"),
                        )
                        activity.startActivity(intent)
                    } catch (_: Throwable) {}
                }, delayMs)
            } catch (_: Throwable) {
                // 任何失败不抛到上层
            }
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Started-only service; binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        acquireLocks()
    }

    /**
     * Runs for each start call and for sticky restarts. Every run re-creates the channel, re-posts
     * the notification and restarts the heartbeat timer.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        acquireLocks()

        // 防重入：取消旧 runnable 再投递
        mainHandler.removeCallbacks(heartbeatRunnable)
        // The first heartbeat fires 180000 ms (3 × 60 × 1000) after the latest start, not
        // immediately.
        mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An intent without extras (the system recreating the sticky service, or the restart
        // after the task is swiped away) reuses the text stored by the last start.
        if (intent?.extras != null) {
            // Flutter 端传入新的通知文案，持久化供 service 重启时使用
            prefs.edit()
                .putString(KEY_CHANNEL_NAME, intent.getStringExtra(KEY_CHANNEL_NAME))
                .putString(KEY_TITLE, intent.getStringExtra(KEY_TITLE))
                .putString(KEY_TEXT, intent.getStringExtra(KEY_TEXT))
                .apply()
        }

        // An extra missing from a non-null intent was stored as null, which SharedPreferences
        // treats as removing the key, so the default applies.
        val channelName =
            prefs.getString(KEY_CHANNEL_NAME, null) ?: "Background connection"
        val title = prefs.getString(KEY_TITLE, null) ?: "CoiAI"
        val text =
            prefs.getString(KEY_TEXT, null) ?: "Staying online to receive new messages"

        // createNotificationChannel on an existing id keeps the user-visible importance and only
        // updates the name, so a new channelName from Flutter renames the channel.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward through onNewIntent
        // instead of stacking a new instance.
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_IMMUTABLE is mandatory from API 31. UPDATE_CURRENT refreshes any existing
        // PendingIntent with request code 0.
        val tapPending = PendingIntent.getActivity(
            this,
            0,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once rather than after the short
        // deferral API 31+ otherwise applies.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_im_keepalive)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(tapPending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE,
            )
            .build()

        // Android 14+ 使用 specialUse，Android 10-13 使用 dataSync，更早版本不指定类型。
        val fgsType = when {
            // For example, SDK 34 gives SPECIAL_USE, SDK 30 gives DATA_SYNC, and SDK 28 gives 0,
            // meaning no type.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else -> 0
        }

        try {
            // If the typed call throws, the untyped startForeground is tried, and a second failure
            // is swallowed.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType)
        } catch (_: Throwable) {
            try {
                startForeground(NOTIFICATION_ID, notification)
            } catch (_: Throwable) {}
        }
        // START_STICKY asks the system to recreate the service after its process is killed,
        // calling onStartCommand again with a null intent.
        return START_STICKY
    }

    // 当前不再持有锁，只释放残留的 WakeLock / WifiLock
    private fun acquireLocks() {
        releaseLocks()
    }

    private fun releaseLocks() {
        try {
            // Checking isHeld first avoids release throwing on a lock that is not held. Each field
            // is nulled even if release fails.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Throwable) {}
        wakeLock = null
        try {
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
            }
        } catch (_: Throwable) {}
        wifiLock = null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // After stop clears running, swiping the task away does not re-launch the service.
        if (!running) return
        try {
            val restart = Intent(applicationContext, ImKeepAliveService::class.java)
            // Re-issues a start, so onStartCommand runs again and re-posts the foreground
            // notification.
            ContextCompat.startForegroundService(applicationContext, restart)
        } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        running = false
        // Removing the callback drops a queued heartbeat. Clearing running also stops a heartbeat
        // that is mid-run from re-posting.
        mainHandler.removeCallbacks(heartbeatRunnable)
        releaseLocks()
        super.onDestroy()
    }

    /**
     * Called on API 35+ when a time-limited foreground service type uses up its allowance. The
     * service must stop promptly, so it tears down the same way as onDestroy and calls stopSelf.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        running = false
        mainHandler.removeCallbacks(heartbeatRunnable)
        releaseLocks()
        stopSelf()
    }

    // 心跳：Activity 不在前台时，周期通知 Flutter 侧 onBackgroundHeartbeat
    private val heartbeatRunnable = object : Runnable {
        // Runs on the main looper and re-posts itself. One chain exists only because
        // onStartCommand removes the old post before adding a new one.
        override fun run() {
            if (!running) return
            try {
                // While the activity is resumed, the tick does nothing but the loop continues, so
                // the next check comes 180000 ms later.
                if (!MainActivity.isActivityResumed) {
                    activeMethodChannel?.invokeMethod("onBackgroundHeartbeat", null)
                }
            } catch (_: Throwable) {
                // 静默忽略，下次再试
            }
            // Rechecked so the chain ends once running turns false.
            if (running) {
                mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
            }
        }
    }
}
