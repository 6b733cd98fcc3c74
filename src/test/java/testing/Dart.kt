package testing

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.elrofen.coiai.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A reply to a call from Dart: the value, or an error code, or notImplemented. */
data class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

/**
 * Plays the Dart side in tests: launches MainActivity, calls the channels its engine registered,
 * listens to event channels, and records what native code sends to Dart.
 */
class Dart {
  /** Calls from native code to Dart, as "channel method" to arguments, in order. */
  val received = mutableListOf<Pair<String, Any?>>()
  lateinit var controller: ActivityController<MainActivity>

  init {
    // Static state outlives a test in the sandbox: FileProvider caches the roots of an earlier
    // test's folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    DartExecutor.dart = DartExecutor.DartSide { channel, method, arguments, _ ->
      received += "$channel $method" to arguments
    }
  }

  val activity: MainActivity get() = controller.get()

  fun launch(intent: Intent? = null): Dart {
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idle()
    return this
  }

  private fun handler(channel: String): Any =
    activity.flutterEngine!!.dartExecutor.handlers[channel] ?: error("no handler for $channel")

  /** Calls [method] on [channel] and waits, within a bound, for a reply posted later. */
  fun call(channel: String, method: String, arguments: Any? = null): Reply {
    val replies = send(channel, method, arguments)
    val deadline = System.currentTimeMillis() + 5_000
    while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
      idle()
      if (replies.isEmpty()) Thread.sleep(10)
    }
    return replies.firstOrNull() ?: error("no reply to $channel $method")
  }

  /** Calls [method] on [channel] without waiting; the returned list gets the reply. */
  fun send(channel: String, method: String, arguments: Any? = null): List<Reply> {
    val replies = mutableListOf<Reply>()
    (handler(channel) as MethodChannel).handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { replies += Reply(result) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        replies += Reply(null, errorCode)
      }
      override fun notImplemented() { replies += Reply(null, notImplemented = true) }
    })
    return replies
  }

  /** Listens to [channel]; the returned list collects its events. */
  fun listen(channel: String, arguments: Any? = null): MutableList<Any?> {
    val events = mutableListOf<Any?>()
    (handler(channel) as EventChannel.StreamHandler).onListen(arguments, object : EventChannel.EventSink {
      override fun success(event: Any?) { events += event }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += errorCode }
      override fun endOfStream() {}
    })
    idle()
    return events
  }

  fun cancel(channel: String) {
    (handler(channel) as EventChannel.StreamHandler).onCancel(null)
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Waits, within a bound, for native code to send [key] ("channel method") with arguments that [match]. */
  fun await(key: String, match: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
    val deadline = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < deadline) {
      received.firstOrNull { it.first == key && (it.second as? Map<*, *>)?.let(match) == true }
        ?.let { return it.second as Map<*, *> }
      idle()
      Thread.sleep(10)
    }
    error("$key never reached Dart; received $received")
  }

  /** Destroys the activity, so its engine's plugins detach and leave no listener to later tests. */
  fun close() {
    controller.pause().stop().destroy()
    idle()
  }
}

/** Lets MediaPlayer.create succeed under Robolectric and collects the players created. */
fun recordPlayers(): MutableList<android.media.MediaPlayer> {
  val players = mutableListOf<android.media.MediaPlayer>()
  org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider {
    org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0)
  }
  org.robolectric.shadows.ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
  return players
}
