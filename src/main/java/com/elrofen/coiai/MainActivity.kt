/*
 * Acts as the Flutter host activity and as the native side of the app's notification, push-tap,
 * alert-sound and APK-install method channels. Before the engine starts, it creates or refreshes
 * the notification channels that local and push notifications post to. configureFlutterEngine then
 * registers the method channels, and cleanUpFlutterEngine unregisters them and stops any ringing.
 * Push taps arrive as intents; capturePushIntent reduces each to a string map that is either
 * buffered for Dart to pull or sent to Dart at once. Call ringing, the call vibrator and the
 * recorded call notification id are fields shared by postNativeNotification, the channel handlers
 * and onNewIntent, and stopNativeCallRingtone tears that call state down.
 */
package com.elrofen.coiai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {

  /**
   * Set in configureFlutterEngine and nulled in cleanUpFlutterEngine; while it is null,
   * capturePushIntent buffers payloads instead of invoking Dart.
   */
  private var androidPushDeeplinkChannel: MethodChannel? = null
  private var imAlertSoundChannel: MethodChannel? = null
  private var appInstallerChannel: MethodChannel? = null
  private var tiltChannels: TiltPlatformChannels? = null
  /**
   * Payload from a launch intent that is waiting for Dart; consumeInitialPushPayload hands it out
   * and clears it, so a second call returns null.
   */
  private var pendingPushPayload: Map<String, String>? = null
  /**
   * Player for the short message sound; at most one is kept, and playNativeNotificationSound
   * releases the previous one before starting another.
   */
  private var activeAlertMediaPlayer: MediaPlayer? = null
  /**
   * Shared by the looping incoming-call ringtone and the caller ringback; both start methods stop
   * whatever is held here first.
   */
  private var activeCallMediaPlayer: MediaPlayer? = null
  private var activeCallVibrator: Vibrator? = null
  /**
   * Id of the call notification posted by postNativeNotification; stopNativeCallRingtone cancels
   * and clears it, so ringing and the call notification end together.
   */
  private var activeCallNotificationId: Int? = null
  /**
   * APK path kept while the user is sent to the unknown-sources settings page; onResume installs
   * it once permission is granted, and a direct install clears it.
   */
  private var pendingInstallApkPath: String? = null

  companion object {
    /**
     * SharedPreferences file that holds the flag below; the flag is written when the main message
     * channel is first created.
     */
    private const val PREFS_NOTIF = "coiai_notif_channels"

    /**
     * True when the sound read back from the freshly created main message channel is missing or is
     * not the bundled message tone; postNativeNotification then routes messages to the silent
     * channel and plays the tone itself.
     */
    private const val KEY_MSG_V5_SOUND_STRIPPED = "msg_v5_sound_stripped"
    private const val CH_HEADS_UP = "coiai_im_heads_up_v3"
    /**
     * Ids of earlier channel versions; ensureCoreNotificationChannels deletes both whenever they
     * still exist.
     */
    private const val LEGACY_CH_HEADS_UP_SILENT = "coiai_im_heads_up_v4_silent"
    private const val LEGACY_CH_CALL_HEADS_UP = "coiai_im_call_heads_up_v4_silent"

    const val CH_MSG_V5 = "coiai_msg_v5"
    const val CH_MSG_V5_SILENT = "coiai_msg_v5_silent"
    const val CH_MSG_GROUP_V5 = "coiai_msg_group_v5"
    const val CH_MSG_PRIVATE_V5 = "coiai_msg_private_v5"
    const val CH_MSG_V5_NOVIB = "coiai_msg_v5_novib"
    const val CH_CALL_V5 = "coiai_call_v5"

    /** 小米全局渠道 ID 169374：通话通知 */
    const val CH_MI_CALL = "169374"
    const val CH_MI_SYSTEM = "167494"
    const val CH_MI_GROUP = "169385"
    const val CH_MI_PRIVATE = "169372"
    const val CH_CALL_V5_SILENT = "coiai_call_v5_silent"

    /**
     * Boolean extra that marks the decline action of a call notification; the decline intent
     * carries all the tap extras as well, so both onNewIntent and capturePushIntent check this
     * flag.
     */
    private const val EXTRA_CALL_NOTIF_DECLINE = "coiai_call_notif_decline"

    @Volatile
    var isActivityResumed = false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 在引擎启动之前创建推送通知渠道
    ensureCoreNotificationChannels()
    // 在引擎启动前安装直连绕过
    DirectNetworkBypass.install(applicationContext)
    super.onCreate(savedInstanceState)
    // Passing false sends a launch intent to pendingPushPayload even when the channel already
    // exists, and Dart pulls it with consumeInitialPushPayload.
    capturePushIntent(intent, dispatchImmediately = false)
  }

  override fun onResume() {
    super.onResume()
    isActivityResumed = true
    // 回到前台时立即触发调和
    DirectNetworkBypass.triggerReconcile(applicationContext)
    // Retries a path stashed by installApk while permission was missing. The field is cleared
    // before launching, so a failed launch is not retried on every resume.
    val pendingApk = pendingInstallApkPath
    if (!pendingApk.isNullOrBlank() && canInstallPackagesInternal()) {
      pendingInstallApkPath = null
      launchApkSystemInstaller(pendingApk)
    }
  }

  override fun onPause() {
    isActivityResumed = false
    super.onPause()
  }

  /**
   * 任务根 Activity 的 finish() 拦截：
   * IM 保活运行时，把 Task 切到后台而不是真正销毁。
   */
  override fun finish() {
    // When the keep-alive service reports running and this activity is the task root, the task is
    // only moved to the back, so the activity and its engine stay alive; otherwise finishing
    // proceeds normally.
    if (isTaskRoot && ImKeepAliveService.running) {
      moveTaskToBack(true)
      return
    }
    super.finish()
  }

  /**
   * 冷启动预检：在引擎启动前确保核心通知渠道就位。
   */
  private fun ensureCoreNotificationChannels() {
    // Notification channels exist only from API 26, so older devices skip all of this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Any failure inside is swallowed. The return after the NotificationManager cast leaves the
    // whole method, because runCatching is inline.
    runCatching {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
      val locale = resources.configuration.locales[0]
      // Example: zh-TW gives zh=true and zhHant=true through the country check; zh-CN gives
      // zh=true and zhHant=false; en-US gives both false and selects the English names.
      val zh = locale.language.equals("zh", ignoreCase = true)
      val zhHant = zh && (
        locale.script.equals("Hant", ignoreCase = true) ||
          locale.country.equals("TW", ignoreCase = true) ||
          locale.country.equals("HK", ignoreCase = true) ||
          locale.country.equals("MO", ignoreCase = true)
        )

      // 1) 官方公告渠道
      val annName = if (zh) "官方公告" else "Official announcements"
      val annDesc = when {
        zhHant -> "CoiAI 官方公告與系統更新"
        zh -> "CoiAI 官方公告与系统更新"
        else -> "CoiAI official announcements and system updates"
      }
      // Both announcement ids are submitted on every call. For an id that already exists, the
      // platform mainly updates the name and description and keeps the user's own settings.
      listOf("coiai_official_announcements", "official_announcements").forEach { id ->
        val ch = NotificationChannel(id, annName, NotificationManager.IMPORTANCE_HIGH).apply {
          description = annDesc
          enableVibration(true)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
      }

      // 2) 推送兜底渠道（已存在且为高重要性时跳过）
      val msgName = if (zhHant) "新訊息通知" else if (zh) "新消息通知" else "New messages"
      val audioAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      val imMsgSoundUri: Uri = rawSoundUri("im_msg_received")
      // A fallback id is left alone when it already exists at high importance or above; otherwise
      // the channel is submitted with the message tone and vibration.
      listOf("rcim_push", "rc_notification_id", CH_HEADS_UP).forEach { id ->
        val existing = nm.getNotificationChannel(id)
        if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH) {
          return@forEach
        }
        NotificationChannel(id, msgName, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          setSound(imMsgSoundUri, audioAttrs)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }

      // 3) v5 消息渠道
      ensureV5Channels(nm, msgName, imMsgSoundUri, audioAttrs, zh, zhHant)

      // 4) vivo / 融云推送渠道
      val vivoImName = when {
        zhHant -> "即時訊息"
        zh -> "即时消息"
        else -> "Instant messages"
      }
      // These ids are created only when absent, so user edits to them are never overwritten.
      listOf("VPushChannel_1", "VPushChannel_2", "VPushChannel_Default", "vivo_push_channel", "rongcloud_push").forEach { id ->
        if (nm.getNotificationChannel(id) == null) {
          NotificationChannel(id, vivoImName, NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true)
            setSound(imMsgSoundUri, audioAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          }.also { nm.createNotificationChannel(it) }
        }
      }

      // 5) 来电渠道
      val callName = when {
        zhHant -> "語音與視訊來電"
        zh -> "语音与视频来电"
        else -> "Incoming calls"
      }
      // The offline call channel uses a ringtone audio usage. Its pattern alternates off and on:
      // no delay, a 550 ms buzz, a 650 ms pause, then a 550 ms buzz.
      if (nm.getNotificationChannel(CH_CALL_V5) == null) {
        val callPatternName = when {
          zhHant -> "離線來電提醒"
          zh -> "离线来电提醒"
          else -> "Incoming calls (offline)"
        }
        NotificationChannel(CH_CALL_V5, callPatternName, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          vibrationPattern =
            longArrayOf(0L, 550L, 650L, 550L)
          setSound(
            rawSoundUri("im_call_ringtone"),
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }

      // 6) 小米来电渠道 169374
      if (nm.getNotificationChannel(CH_MI_CALL) == null) {
        val miCallName = when {
          zhHant -> "好友音視訊通話"
          zh -> "好友音视频通话"
          else -> "Voice & Video Calls"
        }
        NotificationChannel(CH_MI_CALL, miCallName, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          vibrationPattern = longArrayOf(0L, 550L, 650L, 550L)
          setSound(
            rawSoundUri("im_call_ringtone"),
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }

      // 7) 静音来电渠道（原生来电通知使用）
      if (nm.getNotificationChannel(CH_CALL_V5_SILENT) == null) {
        // This channel has no sound and no vibration. postNativeNotification sends calls here
        // because the ringing and vibration come from startNativeCallRingtone instead.
        NotificationChannel(CH_CALL_V5_SILENT, callName, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(false)
          setSound(null, null)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }

      // 删除旧版渠道
      listOf(LEGACY_CH_HEADS_UP_SILENT, LEGACY_CH_CALL_HEADS_UP).forEach { oldId ->
        runCatching {
          // Each deletion is wrapped separately, so a failure on one id does not skip the other.
          if (nm.getNotificationChannel(oldId) != null) {
            nm.deleteNotificationChannel(oldId)
          }
        }
      }
    }
  }

  private fun rawSoundUri(resourceName: String): Uri {
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/raw/" + resourceName)
  }

  /**
   * Creates the versioned message channels, each only when its id is absent, so user changes
   * persist across launches. It also records whether the system kept the custom tone on the main
   * channel. The caller passes in the display name, tone, audio attributes and locale flags it has
   * already resolved.
   */
  private fun ensureV5Channels(
    nm: NotificationManager,
    msgName: String,
    imMsgSoundUri: Uri,
    audioAttrs: AudioAttributes,
    zh: Boolean,
    zhHant: Boolean,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channelSilentName = when {
      zhHant -> "新訊息通知（靜音）"
      zh -> "新消息通知（静音）"
      else -> "New messages (silent)"
    }

    // 普通消息 v5：仅在不存在时创建，已存在的不覆盖
    if (nm.getNotificationChannel(CH_MSG_V5) == null) {
      NotificationChannel(CH_MSG_V5, msgName, NotificationManager.IMPORTANCE_HIGH).apply {
        enableVibration(true)
        // Short double pulse: 85 ms on, 65 ms off, 85 ms on. The same pattern is used by
        // vibrateShortMessagePulse and set on sounding local notifications.
        vibrationPattern = longArrayOf(0L, 85L, 65L, 85L)
        setSound(imMsgSoundUri, audioAttrs)
        setShowBadge(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }.also { nm.createNotificationChannel(it) }
      // 回读渠道声音，记录自定义音色是否被系统剥离
      applicationContext.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_MSG_V5_SOUND_STRIPPED, nm.getNotificationChannel(CH_MSG_V5)?.sound.let {
          // The flag is true when the channel has no sound or its URI lacks "im_msg_received". It
          // is written only here, on first creation, and keeps that value afterwards.
          it == null || !it.toString().contains("im_msg_received")
        }).apply()
    }
    // 私聊渠道（含小米 169372）
    listOf(CH_MSG_PRIVATE_V5, CH_MI_PRIVATE).forEach { privateId ->
      if (nm.getNotificationChannel(privateId) == null) {
        val privateV5Name = when {
          zhHant -> "好友聊天訊息"
          zh -> "好友聊天消息"
          else -> "Direct Messages"
        }
        NotificationChannel(privateId, privateV5Name, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          vibrationPattern = longArrayOf(0L, 85L, 65L, 85L)
          setSound(imMsgSoundUri, audioAttrs)
          setShowBadge(true)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }
    }
    // 群聊渠道（含小米 169385）
    listOf(CH_MSG_GROUP_V5, CH_MI_GROUP).forEach { groupId ->
      if (nm.getNotificationChannel(groupId) == null) {
        val groupV5Name = when {
          zhHant -> "群組聊天訊息"
          zh -> "群组聊天消息"
          else -> "Group Messages"
        }
        NotificationChannel(groupId, groupV5Name, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          vibrationPattern = longArrayOf(0L, 85L, 65L, 85L)
          setSound(imMsgSoundUri, audioAttrs)
          setShowBadge(true)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }
    }
    // 小米系统通知渠道 167494
    if (nm.getNotificationChannel(CH_MI_SYSTEM) == null) {
      val sysV5Name = when {
        zhHant -> "系統通知"
        zh -> "系统通知"
        else -> "System Notifications"
      }
      NotificationChannel(CH_MI_SYSTEM, sysV5Name, NotificationManager.IMPORTANCE_HIGH).apply {
        enableVibration(true)
        vibrationPattern = longArrayOf(0L, 85L, 65L, 85L)
        setSound(imMsgSoundUri, audioAttrs)
        setShowBadge(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }.also { nm.createNotificationChannel(it) }
    }
    // Same tone without vibration; postNativeNotification picks it when a message should sound but
    // enableVibration is false.
    if (nm.getNotificationChannel(CH_MSG_V5_NOVIB) == null) {
      val novibName = when {
        zhHant -> "新訊息通知（不震動）"
        zh -> "新消息通知（不震动）"
        else -> "New messages (no vibration)"
      }
      NotificationChannel(CH_MSG_V5_NOVIB, novibName, NotificationManager.IMPORTANCE_HIGH).apply {
        enableVibration(false)
        setSound(imMsgSoundUri, audioAttrs)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }.also { nm.createNotificationChannel(it) }
    }
    // No sound and no vibration; used when the message sound is off, or when the channel tone was
    // stripped and the app plays the tone manually.
    if (nm.getNotificationChannel(CH_MSG_V5_SILENT) == null) {
      NotificationChannel(CH_MSG_V5_SILENT, channelSilentName, NotificationManager.IMPORTANCE_HIGH).apply {
        enableVibration(false)
        setSound(null, null)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }.also { nm.createNotificationChannel(it) }
    }
  }

  /**
   * Returns the stored flag, or false below API 26 or on any read failure, so routing defaults to
   * the sounding channels.
   */
  private fun isMsgChannelSoundStripped(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    return runCatching {
      applicationContext.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE)
        .getBoolean(KEY_MSG_V5_SOUND_STRIPPED, false)
    }.getOrDefault(false)
  }

  /**
   * 按 Dart 侧传入的渠道 ID 创建动态推送通知渠道（空 ID 跳过）。
   */
  private fun ensureDynamicPushChannelsInternal(
    miPrivateChannelId: String,
    miGroupChannelId: String,
    miCallChannelId: String,
    oppoChannelId: String,
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    runCatching {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
      val locale = resources.configuration.locales[0]
      val zh = locale.language.equals("zh", ignoreCase = true)
      val zhHant = zh && (
        locale.script.equals("Hant", ignoreCase = true) ||
          locale.country.equals("TW", ignoreCase = true) ||
          locale.country.equals("HK", ignoreCase = true) ||
          locale.country.equals("MO", ignoreCase = true)
        )
      val imMsgSoundUri: Uri = rawSoundUri("im_msg_received")
      val audioAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Skips an empty id, which the Dart handler sends for a missing argument, and any id that
      // already exists, so repeated calls never reset user settings.
      fun ensureMsgChannel(id: String, zhHantName: String, zhName: String, enName: String) {
        if (id.isEmpty() || nm.getNotificationChannel(id) != null) return
        val name = when {
          zhHant -> zhHantName
          zh -> zhName
          else -> enName
        }
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          vibrationPattern = longArrayOf(0L, 85L, 65L, 85L)
          setSound(imMsgSoundUri, audioAttrs)
          setShowBadge(true)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }
      ensureMsgChannel(miPrivateChannelId, "私聊訊息", "私聊消息", "Direct Messages")
      ensureMsgChannel(miGroupChannelId, "群聊訊息", "群聊消息", "Group Messages")
      ensureMsgChannel(oppoChannelId, "新訊息通知", "新消息通知", "New messages")
      // Runs only when notifications are off and the API level is at most 32, which is before the
      // runtime notification permission. The manufacturer match then decides whether a vendor SDK
      // is asked to prompt.
      if (!nm.areNotificationsEnabled() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        // OPPO / realme / OnePlus：通知未开启时通过 Heytap 推送 SDK 请求通知权限
        val isOppo = manufacturer.contains("oppo") ||
          manufacturer.contains("realme") ||
          manufacturer.contains("oneplus")
        if (isOppo) {
          runCatching {
            // Called by reflection, so no compile-time dependency is needed; if the class or
            // method is absent, the inner runCatching swallows the exception.
            Class.forName("com.heytap.msp.push.HeytapPushManager")
              .getMethod("requestNotificationPermission")
              .invoke(null)
          }
        }
      }
      // 动态来电渠道
      if (miCallChannelId.isNotEmpty() && nm.getNotificationChannel(miCallChannelId) == null) {
        val callName = when {
          zhHant -> "離線來電提醒"
          zh -> "离线来电提醒"
          else -> "Incoming calls (offline)"
        }
        // Uses the same ringtone and 550 ms pattern as the fixed offline call channel, under an id
        // chosen by Dart.
        NotificationChannel(miCallChannelId, callName, NotificationManager.IMPORTANCE_HIGH).apply {
          enableVibration(true)
          vibrationPattern = longArrayOf(0L, 550L, 650L, 550L)
          setSound(
            rawSoundUri("im_call_ringtone"),
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also { nm.createNotificationChannel(it) }
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // After setIntent, getIntent returns this intent instead of the original launch intent.
    setIntent(intent)
    // 来电通知拒接：停铃并取消原生来电通知
    if (intent.getBooleanExtra(EXTRA_CALL_NOTIF_DECLINE, false)) {
      // Also cancels the recorded call notification, because stopNativeCallRingtone clears that id
      // too.
      stopNativeCallRingtone()
    }
    // Passing true sends the payload to Dart immediately when the channel is registered; otherwise
    // it is buffered, as for a launch intent.
    capturePushIntent(intent, dispatchImmediately = true)
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    ImKeepAliveService.setup(this, flutterEngine)
    ImBatteryChannel.setup(this, flutterEngine)
    AppFlavorChannel.setup(this, flutterEngine)
    PdfSaverChannel.setup(this, flutterEngine)
    CoiaiMediaAndQrChannels.setup(this, flutterEngine)
    // Kept in a field so cleanUpFlutterEngine can dispose of it.
    tiltChannels = TiltPlatformChannels(this, flutterEngine.dartExecutor.binaryMessenger)

    androidPushDeeplinkChannel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.coiai/android_push_deeplink",
    ).apply {
      setMethodCallHandler { call, result ->
        when (call.method) {
          "consumeInitialPushPayload" -> {
            // Read-and-clear delivers the payload at most once.
            val payload = pendingPushPayload
            pendingPushPayload = null
            result.success(payload)
          }
          "hasVendorPushToken" -> {
            // True only when at least one vendor has a stored token; see
            // hasRegisteredVendorPushToken.
            result.success(hasRegisteredVendorPushToken())
          }
          else -> result.notImplemented()
        }
      }
    }

    imAlertSoundChannel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.coiai/im_alert_sound",
    ).apply {
      setMethodCallHandler { call, result ->
        when (call.method) {
          // 来电铃声需要在用户应答前持续响起，交给原生 MediaPlayer 循环播放。
          "startCallRingtone" -> {
            // This also cancels any recorded call notification, because the method starts by
            // calling stopNativeCallRingtone.
            startNativeCallRingtone()
            result.success(true)
          }
          // 主叫方等待接听时播放回铃音。
          "startCallRingback" -> {
            startNativeCallRingback()
            result.success(true)
          }
          "stopCallRingtone" -> {
            stopNativeCallRingtone()
            result.success(true)
          }
          "playNotificationSound" -> {
            playNativeNotificationSound()
            result.success(true)
          }
          // 按 Dart 侧传入的 ID 创建动态推送渠道。
          "ensureDynamicPushChannels" -> {
            // A missing argument becomes "" after trimming, which the helper treats as an id to
            // skip.
            val miPrivId = (call.argument<String>("miPrivateChannelId") ?: "").trim()
            val miGrpId = (call.argument<String>("miGroupChannelId") ?: "").trim()
            val miCallId = (call.argument<String>("miCallChannelId") ?: "").trim()
            val oppoId = (call.argument<String>("oppoChannelId") ?: "").trim()
            ensureDynamicPushChannelsInternal(miPrivId, miGrpId, miCallId, oppoId)
            result.success(true)
          }
          "showNativeNotification" -> {
            // Defaults: id 0 is remapped to 2002 inside postNativeNotification, an empty title
            // becomes "CoiAI", and sound and vibration are on unless Dart turns them off.
            val id = (call.argument<Int>("id") ?: 0)
            val title = (call.argument<String>("title") ?: "").trim()
            val body = (call.argument<String>("body") ?: "").trim()
            val targetId = (call.argument<String>("targetId") ?: "").trim()
            val isGroup = call.argument<Boolean>("isGroup") ?: false
            val isCall = call.argument<Boolean>("isCall") ?: false
            val playSound = call.argument<Boolean>("playSound") ?: true
            val enableVibration = call.argument<Boolean>("enableVibration") ?: true
            val ok = postNativeNotification(
              id = id,
              title = title.ifEmpty { "CoiAI" },
              body = body,
              targetId = targetId,
              isGroup = isGroup,
              isCall = isCall,
              playSound = playSound,
              enableVibration = enableVibration,
            )
            // false means building or posting the notification threw, or no NotificationManager
            // was available.
            result.success(ok)
          }
          "cancelNativeNotification" -> {
            val id = call.argument<Int>("id")
            // The keep-alive service's id is never cancelled from here, and the call reports
            // success even when nothing was cancelled.
            if (id != null && id != ImKeepAliveService.NOTIFICATION_ID) {
              runCatching {
                val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.cancel(id)
              }
            }
            result.success(true)
          }
          "getBuildStamp" -> {
            // 诊断用：返回构建标记
            result.success(BuildConfig.COIAI_BUILD_STAMP)
          }
          "cancelAllNativeNotifications" -> {
            // 取代 Dart 端 cancelAll()：保留前台服务的常驻通知（固定 id = 2001）
            cancelAllMessageNotificationsPreservingKeepAlive()
            // Reports success even if the cancel loop failed, since errors are swallowed inside.
            result.success(true)
          }
          else -> result.notImplemented()
        }
      }
    }
    // 应用内安装：Dart 侧调用此渠道启动系统安装器。
    appInstallerChannel = MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.coiai/app_installer",
    ).apply {
      setMethodCallHandler { call, result ->
        when (call.method) {
          "canInstallPackages" -> {
            result.success(canInstallPackagesInternal())
          }
          "installApk" -> {
            val path = (call.argument<String>("filePath") ?: "").trim()
            // Every failure is returned as a map with ok=false and a reason string, not as a
            // channel error.
            if (path.isEmpty()) {
              result.success(mapOf("ok" to false, "reason" to "empty_path"))
              return@setMethodCallHandler
            }
            val file = File(path)
            if (!file.exists() || file.length() <= 0L) {
              result.success(mapOf("ok" to false, "reason" to "file_missing"))
              return@setMethodCallHandler
            }
            if (!canInstallPackagesInternal()) {
              // The path is remembered so onResume can finish the install after the user grants
              // permission; here the reply only says whether the settings page opened.
              pendingInstallApkPath = path
              val opened = openInstallUnknownAppsSettings()
              result.success(
                mapOf(
                  "ok" to opened,
                  "needsPermission" to true,
                  "reason" to if (opened) "permission_settings_opened" else "permission_denied",
                ),
              )
              return@setMethodCallHandler
            }
            // Clearing the field stops onResume from later launching an older stashed path.
            pendingInstallApkPath = null
            val launched = launchApkSystemInstaller(path)
            result.success(
              mapOf(
                "ok" to launched,
                "needsPermission" to false,
                "reason" to if (launched) "installer_launched" else "launch_failed",
              ),
            )
          }
          else -> result.notImplemented()
        }
      }
    }
  }

  /** 是否已记录任一厂商的推送 token（token 非空且 revision > 0）。 */
  private fun hasRegisteredVendorPushToken(): Boolean {
    // Reads "record_<VENDOR>_token" and "record_<VENDOR>_revision" for seven vendor codes. A
    // vendor counts only with a non-blank token and a revision above zero, so token "abc" with
    // revision 0 does not count. Any read error yields false.
    return runCatching {
      val prefs = applicationContext.getSharedPreferences("rcim_android_push_tokens", Context.MODE_PRIVATE)
      val vendors = listOf("HW", "HONOR", "VIVO", "MI", "OPPO", "MEIZU", "FCM")
      vendors.any { vendor ->
        val token = prefs.getString("record_${vendor}_token", null)?.trim().orEmpty()
        val revision = prefs.getLong("record_${vendor}_revision", 0L)
        token.isNotEmpty() && revision > 0L
      }
    }.getOrDefault(false)
  }

  private fun canInstallPackagesInternal(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // canRequestPackageInstalls reflects this app's unknown-sources grant; an exception is
      // treated as not granted.
      runCatching { packageManager.canRequestPackageInstalls() }.getOrDefault(false)
    } else {
      // Android 8 以下没有按应用的安装授权。
      true
    }
  }

  /** 跳转到系统「安装未知应用」授权页。仅 Android 8+ 有意义。 */
  private fun openInstallUnknownAppsSettings(): Boolean {
    // Below API 26 there is no such page. canInstallPackagesInternal already returns true there,
    // so installApk does not reach this path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    return runCatching {
      // The package: URI opens the page for this app directly, and NEW_TASK lets it start as a
      // separate task.
      val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent)
      true
    }.getOrDefault(false)
  }

  /**
   * 通过 FileProvider + Intent 调用系统安装器安装 APK。
   */
  private fun launchApkSystemInstaller(filePath: String): Boolean {
    // Returns false when the file is missing or empty, when getUriForFile throws because the
    // ".ota.fileprovider" authority has no matching provider or the file lies outside its paths,
    // or when starting the installer fails.
    return runCatching {
      val apkFile = File(filePath)
      if (!apkFile.exists() || apkFile.length() <= 0L) return false
      val apkUri = FileProvider.getUriForFile(
        applicationContext,
        "${applicationContext.packageName}.ota.fileprovider",
        apkFile,
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The installer reads the APK through the content URI, so it needs this temporary read
        // grant.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      startActivity(intent)
      true
    }.getOrDefault(false)
  }

  private fun capturePushIntent(incoming: Intent?, dispatchImmediately: Boolean) {
    // A decline from the call notification carries the tap extras too, but is not a tap.
    if (incoming == null || incoming.getBooleanExtra(EXTRA_CALL_NOTIF_DECLINE, false)) return
    val payload = linkedMapOf<String, String>()
    runCatching {
      val launchUri = incoming.dataString?.trim().orEmpty()
      if (launchUri.isNotEmpty() &&
        (
          launchUri.contains("conversationlist", ignoreCase = true) ||
            launchUri.contains("isFromPush", ignoreCase = true) ||
            launchUri.startsWith("coiai://", ignoreCase = true) ||
            launchUri.startsWith("rong://", ignoreCase = true) ||
            launchUri.startsWith("intent://", ignoreCase = true)
          )
      ) {
        payload["uri"] = launchUri
        if (launchUri.startsWith("coiai://", ignoreCase = true)) {
          payload["deep_link"] = launchUri
        }
        val data = incoming.data
        if (data != null) {
          for (queryName in data.queryParameterNames) {
            val value = data.getQueryParameter(queryName)?.trim().orEmpty()
            if (value.isNotEmpty()) {
              payload[queryName] = value
            }
          }
        }
      }

      val extras = incoming.extras
      if (extras != null) {
        val keys = listOf(
          "schema",
          "type",
          "action",
          "announcement_id",
          "deep_link",
          "api_path",
          "published_at",
          "coiai",
          "rcim_data",
          "rcim_click_event_id",
          "pushData",
          "data",
          "ex",
          "sendID",
          "sendName",
          "groupID",
          "targetId",
          "callId",
          "callType",
          "isCallInvite",
          "isFromPush",
        )
        for (k in keys) {
          // extras.get returns any type, and toString turns it into text, so a Boolean true
          // becomes "true" and an Int 1 becomes "1".
          val v = extras.get(k)?.toString()?.trim().orEmpty()
          if (v.isNotEmpty()) {
            payload[k] = v
          }
        }
      }

      // Inside the inline runCatching, this return leaves the whole method.
      if (payload.isEmpty()) return
      val channel = androidPushDeeplinkChannel
      // When the channel is null, the payload is buffered even for a new intent and replaces any
      // earlier payload Dart has not consumed.
      if (dispatchImmediately && channel != null) {
        channel.invokeMethod("onPushTapped", payload)
      } else {
        pendingPushPayload = payload
      }
    }
  }

  /**
   * From API 31 this uses the VibratorManager's default vibrator, and below that the older
   * vibrator service; it returns null when the service is missing or the lookup throws.
   */
  private fun resolveVibrator(): Vibrator? {
    var v: Vibrator? = null
    runCatching {
      v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (applicationContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
          ?.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        (applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
      }
    }
    return v
  }

  /** 来电铃声（循环播放 + 长震，直到 stopNativeCallRingtone） */
  private fun startNativeCallRingtone() {
    // Stopping first means a second start never leaves two looping players; it also cancels the
    // recorded call notification.
    stopNativeCallRingtone()
    runCatching {
      val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      val ringerMode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
      // Vibration runs in normal and vibrate ringer modes, while sound plays only in normal mode,
      // so silent mode gets neither.
      if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
        val v = resolveVibrator()
        if (v != null && v.hasVibrator()) {
          activeCallVibrator = v
          // Off-on timings that repeat from index 0: no delay, 550 on, 650 off, 550 on, 1200 off,
          // and again, until stopNativeCallRingtone calls cancel().
          val pattern = longArrayOf(0L, 550L, 650L, 550L, 1200L)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect = VibrationEffect.createWaveform(pattern, 0)
            // From API 33 the vibration is tagged with the ringtone usage; API 26 to 32 passes the
            // equivalent audio attributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              v.vibrate(
                effect,
                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE),
              )
            } else {
              v.vibrate(
                effect,
                AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                  .build(),
              )
            }
          } else {
            @Suppress("DEPRECATION")
            v.vibrate(pattern, 0)
          }
        }
      }
      if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
        // When AudioManager is null, both volumes default to 1, so the ringtone stream is used.
        val ringVol = am?.getStreamVolume(AudioManager.STREAM_RING) ?: 1
        val musicVol = am?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 1
        // 铃声音量为 0 而媒体音量有声时改用媒体流
        val useMediaForSound = ringVol <= 0 && musicVol > 0
        val audioAttrs: AudioAttributes = if (useMediaForSound) {
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        } else {
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        }
        // MediaPlayer.create returns an already prepared player, or null on failure; then only the
        // vibration, if any, remains.
        val mp = MediaPlayer.create(
          applicationContext,
          R.raw.im_call_ringtone,
          audioAttrs,
          AudioManager.AUDIO_SESSION_ID_GENERATE,
        ) ?: return@runCatching
        mp.isLooping = true
        val vol = if (useMediaForSound) 0.78f else 1.0f
        mp.setVolume(vol, vol)
        mp.start()
        activeCallMediaPlayer = mp
      }
    }
  }

  /** 主叫方回铃音 */
  private fun startNativeCallRingback() {
    // Shares activeCallMediaPlayer with the ringtone, so starting ringback ends any incoming
    // ringing and call vibration.
    stopNativeCallRingtone()
    runCatching {
      val audioAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // If a player with the signalling usage cannot be created, a media-usage player is tried; if
      // both fail, nothing plays.
      val mp = MediaPlayer.create(
        applicationContext,
        R.raw.im_call_ringback,
        audioAttrs,
        AudioManager.AUDIO_SESSION_ID_GENERATE,
      ) ?: MediaPlayer.create(
        applicationContext,
        R.raw.im_call_ringback,
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
        AudioManager.AUDIO_SESSION_ID_GENERATE,
      ) ?: return@runCatching
      mp.isLooping = true
      // The ringback loop plays at a fixed 0.45 player volume.
      mp.setVolume(0.45f, 0.45f)
      mp.start()
      activeCallMediaPlayer = mp
    }
  }

  /**
   * Calling it with nothing active only clears the fields. Each teardown step is wrapped, so a
   * player in a bad state still gets its field cleared.
   */
  private fun stopNativeCallRingtone() {
    runCatching { activeCallVibrator?.cancel() }
    activeCallVibrator = null
    runCatching {
      val mp = activeCallMediaPlayer
      if (mp != null) {
        if (mp.isPlaying) mp.stop()
        mp.release()
      }
    }
    activeCallMediaPlayer = null
    // 取消仍在的原生来电通知
    val callNotifId = activeCallNotificationId
    // The field is cleared before cancelling, so a later stop does not cancel the same id again.
    activeCallNotificationId = null
    // The keep-alive service's notification id is excluded even if it was recorded.
    if (callNotifId != null && callNotifId != ImKeepAliveService.NOTIFICATION_ID) {
      runCatching {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(callNotifId)
      }
    }
  }

  /** 新消息短震（静音模式下跳过） */
  private fun vibrateShortMessagePulse() {
    // Skips only silent mode, so the pulse still runs in vibrate mode. A repeat index of -1 plays
    // the pattern once.
    runCatching {
      val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (am != null) {
        val mode = am.ringerMode
        if (mode == AudioManager.RINGER_MODE_SILENT) return@runCatching
      }
      val v = resolveVibrator() ?: return@runCatching
      if (!v.hasVibrator()) return@runCatching
      val pattern = longArrayOf(0L, 85L, 65L, 85L)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationEffect.createWaveform(pattern, -1))
      } else {
        @Suppress("DEPRECATION")
        v.vibrate(pattern, -1)
      }
    }
  }

  /** 播放内置 `im_msg_received` 提示音（仅响铃模式） */
  private fun playNativeNotificationSound() {
    // Plays only in normal ringer mode. With no AudioManager, the mode check is skipped and every
    // volume defaults to 1.
    runCatching {
      val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (am != null) {
        val mode = am.ringerMode
        if (mode != AudioManager.RINGER_MODE_NORMAL) return@runCatching
      }
      // 选择当前可发声的流：通知流静音时依次改用铃声流、媒体流。
      val notifVol = am?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 1
      val ringVol = am?.getStreamVolume(AudioManager.STREAM_RING) ?: 1
      val musicVol = am?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 1
      // Example: notification volume 0 and ring 5 selects the ringtone usage with sonification
      // content. If all three volumes are 0, it falls back to the notification usage.
      val usage = when {
        notifVol > 0 -> AudioAttributes.USAGE_NOTIFICATION
        ringVol > 0 -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        musicVol > 0 -> AudioAttributes.USAGE_MEDIA
        else -> AudioAttributes.USAGE_NOTIFICATION
      }
      val contentType = if (usage == AudioAttributes.USAGE_MEDIA) {
        AudioAttributes.CONTENT_TYPE_MUSIC
      } else {
        AudioAttributes.CONTENT_TYPE_SONIFICATION
      }
      // 播放前先释放上一次的 player。
      runCatching {
        activeAlertMediaPlayer?.let { prev ->
          if (prev.isPlaying) prev.stop()
          prev.release()
        }
      }
      activeAlertMediaPlayer = null
      val attrs = AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(contentType)
        .build()
      // A create failure or a null result ends the method without sound.
      val mp = runCatching {
        MediaPlayer.create(applicationContext, R.raw.im_msg_received, attrs, AudioManager.AUDIO_SESSION_ID_GENERATE)
      }.getOrNull() ?: return@runCatching
      activeAlertMediaPlayer = mp
      mp.setVolume(0.85f, 0.85f)
      // On completion the player is released. The identity check keeps the field pointing to a
      // newer player if one has replaced this one in the meantime.
      mp.setOnCompletionListener { p ->
        if (activeAlertMediaPlayer === p) activeAlertMediaPlayer = null
        runCatching { p.release() }
      }
      // MediaPlayer.create 已 prepare 完成，直接 start。
      mp.start()
    }
  }

  /**
   * 取代 Dart 端 `cancelAll()`：保留前台服务常驻通知（固定 id 2001）。
   */
  private fun cancelAllMessageNotificationsPreservingKeepAlive() {
    // Cancels by tag and id, because a notification posted with a tag can only be removed with
    // that tag. Every active notification of this app is removed except the one with the
    // keep-alive id.
    runCatching {
      val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
      nm.activeNotifications.forEach { sbn ->
        if (sbn.id != ImKeepAliveService.NOTIFICATION_ID) {
          nm.cancel(sbn.tag, sbn.id)
        }
      }
    }
  }

  /** 屏幕熄灭时短暂点亮屏幕。 */
  private fun wakeScreenBriefly(durationMs: Long) {
    // Does nothing when the screen is already on. Each call creates a new lock that releases
    // itself after durationMs.
    runCatching {
      val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@runCatching
      if (pm.isInteractive) return@runCatching
      @Suppress("DEPRECATION")
      val wl = pm.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
          PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "coiai:im_notif_wakeup",
      )
      wl.setReferenceCounted(false)
      wl.acquire(durationMs)
    }
  }

  /**
   * Posts a local message or call notification and returns true on success, or false when anything
   * throws. It picks a channel, builds a tap intent whose extras capturePushIntent understands,
   * and adds CallStyle with a decline action for calls or big text for messages. After notify,
   * messages on a silent channel get a manual tone and pulse. Calls start the looping ringtone,
   * record their id for stopNativeCallRingtone and bring the activity forward.
   */
  private fun postNativeNotification(
    id: Int,
    title: String,
    body: String,
    targetId: String,
    isGroup: Boolean,
    isCall: Boolean,
    playSound: Boolean,
    enableVibration: Boolean,
  ): Boolean {
    return runCatching {
      // 发本地通知前确保渠道存在
      ensureCoreNotificationChannels()
      val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return false
      // Id 0 and the keep-alive id both map to 2002, so such notifications replace each other.
      val safeId = if (id == 0 || id == ImKeepAliveService.NOTIFICATION_ID) 2002 else id
      // 来电走静音渠道，铃声由原生 MediaPlayer 播放；
      // 消息渠道声音被系统剥离时改走静音渠道并手动补播。
      val useChannelSound = !isCall && playSound && !isMsgChannelSoundStripped()
      // Example: a message with playSound=true, the tone kept and enableVibration=false goes to
      // CH_MSG_V5_NOVIB. The same message with the tone stripped goes to CH_MSG_V5_SILENT, and the
      // tone is played after notify.
      val channelId = when {
        isCall -> CH_CALL_V5_SILENT
        useChannelSound && enableVibration -> CH_MSG_V5
        useChannelSound -> CH_MSG_V5_NOVIB
        else -> CH_MSG_V5_SILENT
      }

      val tapIntent = Intent(applicationContext, MainActivity::class.java)
      // CLEAR_TOP together with SINGLE_TOP delivers a tap to the existing instance through
      // onNewIntent instead of creating another one.
      tapIntent.flags =
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      // These keys are in capturePushIntent's list, so a tap reaches Dart with isFromPush,
      // sendName, isCallInvite and either sendID or groupID.
      tapIntent.putExtra("isFromPush", "1")
      tapIntent.putExtra("sendName", title)
      tapIntent.putExtra("isCallInvite", if (isCall) "1" else "0")
      if (targetId.isNotEmpty()) {
        if (isGroup) {
          tapIntent.putExtra("groupID", targetId)
        } else {
          tapIntent.putExtra("sendID", targetId)
        }
      }
      // The request code is the id with the sign bit cleared, so -5 becomes 2147483643.
      // FLAG_UPDATE_CURRENT makes a later notification with the same id replace this intent's
      // extras.
      val pendingIntent = PendingIntent.getActivity(
        applicationContext,
        safeId and 0x7fffffff,
        tapIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      // If decoding fails, the notification goes out without a large icon.
      var largeIconBitmap: Bitmap? = null
      runCatching {
        val bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        if (bmp != null) largeIconBitmap = bmp
      }

      // Calls are ongoing and not auto-cancelled, so they stay until code cancels them; messages
      // disappear when tapped.
      val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
        .setSmallIcon(R.drawable.ic_im_keepalive)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(if (isCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(false)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .setAutoCancel(!isCall)
        .setOngoing(isCall)
        .setContentIntent(pendingIntent)

      if (largeIconBitmap != null) {
        notificationBuilder.setLargeIcon(largeIconBitmap)
      }

      when {
        isCall -> {
          // A copy of the tap intent plus the decline flag; onNewIntent stops ringing for it, and
          // capturePushIntent ignores it.
          val declineIntent = Intent(tapIntent).apply {
            putExtra(EXTRA_CALL_NOTIF_DECLINE, true)
          }
          // The request code differs from the tap intent's, so the two PendingIntents stay
          // separate. The xor mixes safeId with a constant, and the mask keeps the result
          // non-negative.
          val declinePi = PendingIntent.getActivity(
            applicationContext,
            (0x5A5A5A xor safeId) and 0x7fffffff,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          )
          val caller = Person.Builder()
            .setName(title.ifEmpty { "CoiAI" })
            .setImportant(true)
            .build()
          notificationBuilder.setStyle(
            NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, pendingIntent),
          )
          // 锁屏时通过 fullScreenIntent 展示来电界面
          notificationBuilder.setFullScreenIntent(pendingIntent, true)
        }
        useChannelSound -> {
          // 与渠道相同的提示音 Uri，走通知音频流
          notificationBuilder.setSound(
            rawSoundUri("im_msg_received"),
            AudioManager.STREAM_NOTIFICATION,
          )
          // The vibration pattern is added only when vibration is enabled.
          if (enableVibration) {
            notificationBuilder.setVibrate(longArrayOf(0L, 85L, 65L, 85L))
          }
        }
        else -> {
          // 渠道无声音，由下方手动播放
        }
      }

      // Calls keep their CallStyle, while messages get expandable text.
      if (!isCall) {
        notificationBuilder.setStyle(
          NotificationCompat.BigTextStyle().bigText(body),
        )
      }

      manager.notify(safeId, notificationBuilder.build())
      // The screen wakes for 15 s on a call and 3.5 s on a message, only if it was off.
      wakeScreenBriefly(if (isCall) 15_000L else 3_500L)
      if (!isCall) {
        // A sounding channel already played the tone and vibration, so manual playback applies
        // only to the silent channel.
        if (!useChannelSound) {
          // 渠道不带声音时手动播放提示音 / 震动
          if (playSound) {
            playNativeNotificationSound()
          }
          if (enableVibration) {
            vibrateShortMessagePulse()
          }
        }
        return@runCatching true
      }
      // 来电：循环 im_call_ringtone + 长震，直到通知取消或用户操作。
      if (playSound && activeCallMediaPlayer?.isPlaying != true) {
        // Runs only when playSound is set and no call player is already playing. The leading stop
        // inside startNativeCallRingtone cancels whatever call notification id was recorded before
        // this one.
        startNativeCallRingtone()
      }
      // Recorded after the ringtone start for that reason, so a later stop or decline cancels this
      // notification. The id is recorded even when playSound is false.
      activeCallNotificationId = safeId
      // 来电时同时直接拉起 Activity。
      runCatching {
        // Starts the activity with the tap intent itself, so onCreate or onNewIntent receives the
        // same extras as a tap would.
        applicationContext.startActivity(tapIntent)
      }
      true
    }.getOrDefault(false)
  }

  /**
   * Stops call ringing, releases the message player and detaches every channel handler, so no
   * calls reach the engine being torn down. With the deep-link channel null, later intents are
   * buffered in pendingPushPayload.
   */
  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    stopNativeCallRingtone()
    ImKeepAliveService.detachChannel()
    runCatching {
      activeAlertMediaPlayer?.let { mp ->
        mp.stop()
        mp.release()
      }
    }
    activeAlertMediaPlayer = null
    imAlertSoundChannel?.setMethodCallHandler(null)
    imAlertSoundChannel = null
    androidPushDeeplinkChannel?.setMethodCallHandler(null)
    androidPushDeeplinkChannel = null
    appInstallerChannel?.setMethodCallHandler(null)
    appInstallerChannel = null
    tiltChannels?.dispose()
    tiltChannels = null
    super.cleanUpFlutterEngine(flutterEngine)
  }
}
