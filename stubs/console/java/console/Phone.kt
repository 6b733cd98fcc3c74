// Stands in for the Dart app and the phone around the app under Robolectric: it calls the app's
// channels as Dart would, prints what native code sends to Dart, and does the system's part (the
// app's services, activities and receivers, other apps' screens, sensors, cameras, networks,
// sounds). Each command is one script line (README).
package console

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibratorManager
import android.provider.MediaStore
import android.view.TextureView
import com.elrofen.coiai.MainActivity
import com.elrofen.coiai.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

class Phone(private val outDir: File, private val out: (String) -> Unit) {
  private val app = RuntimeEnvironment.getApplication()
  private val pkg = app.packageName
  private val mainLooper = shadowOf(Looper.getMainLooper())
  private var main: ActivityController<MainActivity>? = null
  private var mainStopped = false
  private val services = linkedMapOf<String, ServiceController<out Service>>()
  private var startId = 0
  private var broadcastsSeen = 0
  private val screens = mutableListOf<String>()
  private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
  private val views = mutableMapOf<Int, PlatformView>()
  private val textures = mutableMapOf<Int, SurfaceTexture>()
  private val networks = mutableMapOf<Network, String>()
  private val cameras = mutableMapOf<String, String>()

  init {
    // Every message native code sends to Dart is printed and answered with success(null), whatever
    // the channel or method. In a Flutter app the answer comes from the Dart handler, and a
    // channel with no Dart handler answers notImplemented.
    DartExecutor.dart = DartExecutor.DartSide { channel, method, arguments, callback ->
      out("dart <- $channel $method ${fmt(arguments)}")
      callback?.success(null)
    }
    // Every media source reports a length of 1,000 ms and is prepared with no delay, whatever the
    // real resource's length.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
    shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
    // Each run starts with an empty media folder, so `show` lists only what this run saved.
    MediaStoreStandIn.root = File(outDir, "media").apply { deleteRecursively(); mkdirs() }
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    setVpn(false)
    // What the manifest asks for is granted at install, as on a phone, but for the runtime
    // permissions, which the user grants (`device grant`).
    val runtime = setOf(
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )
    app.packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
      .filter { it !in runtime }
      .forEach { permission(it, true) }
  }

  fun run(script: String) {
    val line = script.replace("\$CACHE", app.cacheDir.path)
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when (word) {
      "launch" -> launch(intent(rest))
      "call" -> rest.split(' ', limit = 3).let { call(it[0], it[1], json(it.getOrNull(2))) }
      "listen" -> rest.split(' ', limit = 2).let { listen(it[0], json(it.getOrNull(1))) }
      "cancel" -> stream(rest).onCancel(null)
      "intent" -> startActivity(intent(rest).setClass(app, MainActivity::class.java))
      "tap" -> rest.split(' ', limit = 2).let { tap(it[0].toInt(), it.getOrNull(1)) }
      "start" -> rest.split(' ', limit = 2).let { start(it[0], intent(it.getOrNull(1) ?: "")) }
      "broadcast" -> app.sendBroadcast(intent(rest))
      "device" -> rest.split(' ', limit = 2).let { device(it[0], it.getOrElse(1) { "" }) }
      "sensor" -> sensor(rest.split(' ').map { it.toFloat() })
      "surface", "resize", "dispose" -> surface(word, rest.split(' ').map { it.toInt() })
      "lifecycle" -> lifecycle(rest)
      "wait" -> mainLooper.idleFor(Duration.ofMillis(rest.toLong()))
      "show" -> show()
      "file" -> File(rest.substringBefore(' ')).apply { parentFile?.mkdirs() }.writeText(rest.substringAfter(' ', ""))
      else -> out("? unknown command: $word")
    }
    // The app's background work (token stores, vendor callbacks) gets a moment to land.
    repeat(20) { pump(); Thread.sleep(10) }
  }

  // --- Dart's side ---

  private fun launch(extra: Intent) {
    val launcher = app.packageManager.getLaunchIntentForPackage(pkg)!!
    launcher.data = extra.data
    extra.extras?.let { launcher.putExtras(it) }
    startActivity(launcher)
  }

  private fun engineHandler(channel: String): Any? =
    (main?.get() as FlutterActivity?)?.flutterEngine?.dartExecutor?.handlers?.get(channel)

  private fun call(channel: String, method: String, arguments: Any?) {
    var reply: String? = null
    val result = object : MethodChannel.Result {
      override fun success(result: Any?) { reply = "success ${fmt(result)}" }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply = "error $errorCode $errorMessage"
      }
      override fun notImplemented() { reply = "notImplemented" }
    }
    if (channel == "flutter/platform_views") {
      platformView(method, arguments as Map<*, *>, result)
    } else {
      val handler = engineHandler(channel) as? MethodChannel ?: return out("$channel: no handler")
      handler.handler.onMethodCall(MethodCall(method, arguments), result)
    }
    // Device time passes with real time while the reply is awaited.
    val started = SystemClock.uptimeMillis()
    val deadline = System.currentTimeMillis() + 10_000
    while (reply == null && System.currentTimeMillis() < deadline) {
      pump()
      if (reply == null) Thread.sleep(10).also { ShadowSystemClock.advanceBy(Duration.ofMillis(10)) }
    }
    val waited = SystemClock.uptimeMillis() - started
    out("$channel $method -> ${reply ?: "no reply"}" + if (waited >= 100) " (after $waited ms)" else "")
  }

  /** Flutter's own platform-views channel: Dart creates and disposes the app's native views. */
  private fun platformView(method: String, args: Map<*, *>, result: MethodChannel.Result) {
    val id = (args["id"] as Number).toInt()
    // Only create and dispose are handled here. Flutter's platform-views channel has further
    // methods, such as resize and touch, and these answer notImplemented in this stub.
    when (method) {
      "create" -> {
        val engine = (main!!.get() as FlutterActivity).flutterEngine!!
        val factory = engine.platformViewsController.registry.factories[args["viewType"]]
          ?: return result.error("unknown_view_type", args["viewType"].toString(), null)
        views[id] = factory.create(main!!.get(), id, args["params"])
        result.success(id)
      }
      "dispose" -> { surface("dispose", listOf(id)); result.success(null) }
      else -> result.notImplemented()
    }
  }

  private fun stream(channel: String) =
    engineHandler(channel) as? EventChannel.StreamHandler ?: error("$channel: no stream handler")

  private fun listen(channel: String, arguments: Any?) {
    stream(channel).onListen(arguments, object : EventChannel.EventSink {
      override fun success(event: Any?) = out("event $channel ${fmt(event)}")
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        out("event $channel error $errorCode $errorMessage")
      override fun endOfStream() = out("event $channel end")
    })
  }

  // --- the user and the system ---

  private fun tap(id: Int, action: String?) {
    val notification = nm().activeNotifications.firstOrNull { it.id == id }?.notification
      ?: return out("no notification $id")
    val pending = if (action == null) {
      notification.contentIntent
    } else {
      val actions = notification.actions.orEmpty()
      (actions.getOrNull(action.toIntOrNull() ?: -1) ?: actions.firstOrNull { it.title.toString() == action })
        ?.actionIntent
    } ?: return out("notification $id has nothing to tap there")
    if (action == null && notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm().cancel(id)
    pending.send()
  }

  private val manifest by lazy {
    app.packageManager.getPackageInfo(
      pkg, PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS,
    )
  }

  private fun start(name: String, intent: Intent) {
    val activities = manifest.activities.orEmpty().map { it.name }
    val services = manifest.services.orEmpty().map { it.name }
    val all = activities + services + manifest.receivers.orEmpty().map { it.name }
    val className = all.firstOrNull { it == name || it.substringAfterLast('.') == name }
      ?: return out("no component $name in the app")
    intent.component = ComponentName(pkg, className)
    when (className) {
      in activities -> startActivity(intent)
      in services -> startService(intent)
      else -> deliver(Class.forName(className), intent)
    }
  }

  /** Runs what the app asked of the system until nothing more is pending. */
  private fun pump() {
    repeat(100) {
      // The app's own background threads get to run what is due, then the main thread.
      ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
        .forEach { runCatching { shadowOf(it).idle() } }
      mainLooper.idle()
      val shadowApp = shadowOf(app)
      var busy = false
      // Robolectric hands started activities back last-first; they open in the order the app asked.
      generateSequence { shadowApp.nextStartedActivity }.toList().asReversed()
        .forEach { startActivity(it); busy = true }
      shadowApp.nextStartedService?.let { startService(it); busy = true }
      shadowApp.nextStoppedService?.let { stopService(it.component?.className); busy = true }
      for ((name, controller) in services.toList()) {
        if (shadowOf(controller.get()).isStoppedBySelf) { stopService(name); busy = true }
      }
      val broadcasts = shadowApp.broadcastIntents
      while (broadcastsSeen < broadcasts.size) { deliverBroadcast(broadcasts[broadcastsSeen++]); busy = true }
      if (!busy) return
    }
  }

  private fun startActivity(intent: Intent) {
    val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
    if (info == null || info.packageName != pkg) {
      val screen = listOfNotNull(intent.action, intent.dataString, intent.type).joinToString(" ")
      screens += screen
      return out("screen opened: $screen")
    }
    val running = main
    if (info.name == MainActivity::class.java.name && running != null) {
      running.newIntent(intent)
      if (mainStopped) { running.restart().start().resume(); mainStopped = false }
      return out("screen MainActivity: new intent")
    }
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
    out("screen opened: ${info.name.substringAfterLast('.')}")
    if (controller.get() is MainActivity) {
      @Suppress("UNCHECKED_CAST")
      main = controller as ActivityController<MainActivity>
      mainStopped = false
    } else if (controller.get().isFinishing) {
      controller.pause().stop().destroy()
      out("screen closed: ${info.name.substringAfterLast('.')}")
    }
  }

  private fun startService(intent: Intent) {
    val name = intent.component?.className ?: return out("service intent without a component")
    @Suppress("UNCHECKED_CAST")
    val controller = services.getOrPut(name) {
      out("service created: ${name.substringAfterLast('.')}")
      Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    }
    controller.withIntent(intent).startCommand(0, ++startId)
  }

  private fun stopService(name: String?) {
    val controller = services.remove(name) ?: return
    controller.destroy()
    out("service stopped: ${name!!.substringAfterLast('.')}")
  }

  /** Hands a broadcast to the app's manifest receivers that Robolectric does not reach itself. */
  private fun deliverBroadcast(intent: Intent) {
    val registered = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.name }
    val targets = intent.component?.let { listOf(it.className) }
      ?: app.packageManager.queryBroadcastReceivers(intent, 0).map { it.activityInfo.name }
    for (target in targets.filter { it !in registered }) {
      deliver(Class.forName(target), intent)
    }
  }

  private fun deliver(receiverClass: Class<*>, intent: Intent) {
    val receiver = receiverClass.getDeclaredConstructor().newInstance() as BroadcastReceiver
    receiver.onReceive(app, intent)
  }

  private fun lifecycle(step: String) {
    val controller = main ?: return out("MainActivity is not running")
    when (step) {
      "pause" -> controller.pause()
      "resume" -> if (mainStopped) controller.restart().start().resume().also { mainStopped = false }
        else controller.resume()
      "back" -> {
        controller.get().finish()
        if (controller.get().isFinishing) destroyMain("finished") else {
          controller.pause().stop(); mainStopped = true; out("MainActivity moved to the back")
        }
      }
      "swipe" -> {
        val root = controller.intent
        destroyMain("swiped away")
        // Every running service gets onTaskRemoved and is left running. On Android, a service
        // declared with stopWithTask is stopped instead of receiving this call.
        services.values.toList().forEach { it.get().onTaskRemoved(root) }
      }
      "destroy" -> destroyMain("destroyed")
      else -> out("? lifecycle pause|resume|back|swipe|destroy")
    }
  }

  private fun destroyMain(how: String) {
    val controller = main ?: return
    if (!mainStopped) controller.pause().stop()
    controller.destroy()
    main = null
    out("MainActivity $how")
  }

  // --- the device ---

  private fun device(key: String, value: String) {
    val on = value == "on" || value == "true"
    when (key) {
      "manufacturer" -> ShadowBuild.setManufacturer(value)
      "powersave" -> {
        shadowOf(app.getSystemService(PowerManager::class.java)!!).setIsPowerSaveMode(on)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
      }
      "ringer" -> app.getSystemService(AudioManager::class.java)!!.ringerMode = when (value) {
        "silent" -> AudioManager.RINGER_MODE_SILENT
        "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
        else -> AudioManager.RINGER_MODE_NORMAL
      }
      "notifications" -> {
        shadowOf(nm()).setNotificationsEnabled(on)
        permission("android.permission.POST_NOTIFICATIONS", on)
      }
      "grant" -> permission(if ('.' in value) value else "android.permission.$value", true)
      "install-unknown-apps" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(on)
      "battery-exempt" -> shadowOf(app.getSystemService(PowerManager::class.java)!!)
        .setIgnoringBatteryOptimizations(pkg, on)
      "full-screen-intent" -> permission("android.permission.USE_FULL_SCREEN_INTENT", on)
      "vpn" -> setVpn(on)
      "camera" -> addCamera(value)
      else -> out("? unknown device key: $key")
    }
  }

  private fun permission(name: String, granted: Boolean) =
    if (granted) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)

  /** Wi-Fi with internet, and with `on` a VPN over it as the active network. */
  private fun setVpn(on: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val shadow = shadowOf(cm)
    shadow.clearAllNetworks()
    networks.clear()
    fun connect(name: String, type: Int, transport: Int): Pair<Network, NetworkInfo> {
      val info = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED,
      )
      val network = ShadowNetwork.newInstance(type)
      shadow.addNetwork(network, info)
      shadow.setNetworkCapabilities(network, capabilities(transport))
      networks[network] = name
      return network to info
    }
    val wifi = connect("wifi", ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
    val (active, info) = if (on) connect("vpn", ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN) else wifi
    shadow.setActiveNetworkInfo(info)
    shadow.setDefaultNetworkActive(true)
    for (callback in shadow.networkCallbacks.toList()) {
      callback.onAvailable(active)
      callback.onCapabilitiesChanged(active, cm.getNetworkCapabilities(active)!!)
    }
  }

  private fun capabilities(transport: Int): NetworkCapabilities {
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (transport != NetworkCapabilities.TRANSPORT_VPN) {
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
    return caps
  }

  private fun addCamera(facing: String) {
    val manager = app.getSystemService(CameraManager::class.java)!!
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val front = facing == "front"
    shadowOf(chars).set(
      CameraCharacteristics.LENS_FACING,
      if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK,
    )
    shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, if (front) 270 else 90)
    shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front)
    val id = cameras.size.toString()
    cameras[id] = facing
    shadowOf(manager).addCamera(id, chars)
  }

  private fun sensor(values: List<Float>) {
    val manager = sensors()
    val type = if (manager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) Sensor.TYPE_GRAVITY else Sensor.TYPE_ACCELEROMETER
    val event = SensorEventBuilder.newBuilder(manager.getDefaultSensor(type), values.toFloatArray()).build()
    shadowOf(manager).sendSensorEventToListeners(event)
  }

  private fun surface(word: String, args: List<Int>) {
    val id = args[0]
    val view = views[id]?.view as? TextureView ?: return out("no platform view $id")
    val listener = view.surfaceTextureListener ?: return out("platform view $id has no texture listener")
    when (word) {
      "surface" -> {
        val texture = SurfaceTexture(id).also { textures[id] = it }
        listener.onSurfaceTextureAvailable(texture, args[1], args[2])
      }
      "resize" -> listener.onSurfaceTextureSizeChanged(textures[id] ?: return, args[1], args[2])
      "dispose" -> {
        textures.remove(id)?.let { listener.onSurfaceTextureDestroyed(it) }
        views.remove(id)?.dispose()
        out("platform view $id disposed")
      }
    }
  }

  // --- what the phone shows ---

  private fun show() {
    for (sbn in nm().activeNotifications.sortedBy { it.id }) {
      val n = sbn.notification
      val style = n.extras.getString(Notification.EXTRA_TEMPLATE)?.substringAfterLast('$') ?: "-"
      val ongoing = if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) " ongoing" else ""
      val actions = n.actions.orEmpty().joinToString(", ", " actions=[", "]") { it.title }.takeIf { n.actions != null } ?: ""
      out("notification ${sbn.id} [${n.channelId}] ${fmt(n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())}" +
        " ${fmt(n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())} style=$style$ongoing$actions")
    }
    out("channels: " + nm().notificationChannels.joinToString(", ") { it.id })
    out("flutter channels: " + (main?.get()?.flutterEngine?.dartExecutor?.handlers?.keys?.joinToString(", ") ?: "none"))
    out("screens opened: " + screens.joinToString(" | ").ifEmpty { "none" })
    out("activity: " + when { main == null -> "none"; mainStopped -> "MainActivity (in the back)"; else -> "MainActivity" })
    out("services: " + services.entries.joinToString(", ") { (name, controller) ->
      val shadow = shadowOf(controller.get())
      val foreground = shadow.lastForegroundNotificationId != 0 && !shadow.isForegroundStopped
      name.substringAfterLast('.') + if (foreground) " (foreground ${shadow.lastForegroundNotificationId})" else ""
    }.ifEmpty { "none" })
    val opened = ReflectionHelpers.getStaticField<Set<CameraDevice>>(ShadowCameraManager::class.java, "createdCameras")
      .filter { !ReflectionHelpers.getField<Boolean>(Shadow.extract(it), "closed") }
    out("cameras open: " + opened.joinToString(", ") { "${cameras[it.id]} (${it.id})" }.ifEmpty { "none" })
    out("sounds: " + players.filter { (player, _) -> runCatching { player.isPlaying }.getOrDefault(false) }
      .joinToString(", ") { (player, shadow) -> sourceName(shadow) + if (player.isLooping) " (looping)" else "" }
      .ifEmpty { "none" })
    val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
    out("vibration: " + if (shadowOf(vibrator).isVibrating) "on" else "off")
    val saved = File(outDir, "media").walkTopDown().filter { it.isFile }.toList()
    out("files saved: " + saved.joinToString(", ") { "${it.path} (${it.length()} bytes)" }.ifEmpty { "none" })
    out("cache files: " + app.cacheDir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
      .joinToString(", ") { "${it.name} (${it.length()} bytes)" }.ifEmpty { "none" })
    val bound = app.getSystemService(ConnectivityManager::class.java)!!.boundNetworkForProcess
    out("bound network: " + if (bound == null) "none" else networks[bound] ?: bound.toString())
  }

  /** The played resource by name, as `raw/NAME`. */
  private fun sourceName(shadow: ShadowMediaPlayer): String {
    val source = ReflectionHelpers.getField<String>(shadow.dataSource, "dataSource")
    val id = Uri.parse(source).lastPathSegment?.toIntOrNull() ?: return source
    return runCatching { app.resources.getResourceTypeName(id) + "/" + app.resources.getResourceEntryName(id) }
      .getOrDefault(source)
  }

  private fun nm() = app.getSystemService(NotificationManager::class.java)!!

  private fun sensors() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

  // --- values as Dart's standard codec gives them ---

  private fun json(text: String?): Any? = text?.takeIf { it.isNotBlank() }?.let { plain(JSONTokener(it).nextValue()) }

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
  }

  /** An intent from `{"action":..., "data":..., "type":..., "extras":{...}}`. */
  private fun intent(text: String): Intent {
    val spec = json(text) as? Map<*, *> ?: emptyMap<String, Any?>()
    val intent = Intent(spec["action"] as String?)
    (spec["data"] as String?)?.let { intent.data = Uri.parse(it) }
    (spec["type"] as String?)?.let { intent.type = it }
    (spec["extras"] as? Map<*, *>)?.forEach { (k, v) ->
      val key = k.toString()
      when (v) {
        is Int -> intent.putExtra(key, v)
        is Long -> intent.putExtra(key, v)
        is Double -> intent.putExtra(key, v)
        is Boolean -> intent.putExtra(key, v)
        is List<*> -> intent.putStringArrayListExtra(key, ArrayList(v.map { it.toString() }))
        else -> intent.putExtra(key, v?.toString())
      }
    }
    return intent
  }

  private fun fmt(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + fmt(it.value) }
    is List<*> -> value.joinToString(",", "[", "]") { fmt(it) }
    else -> value.toString()
  }
}
