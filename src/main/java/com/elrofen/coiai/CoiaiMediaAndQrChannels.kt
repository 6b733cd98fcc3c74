package com.elrofen.coiai

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Wires the video-note recorder: the `coiai/video_note` method channel and the
 * `coiai/video_note_preview` platform view, which share one controller.
 */
object CoiaiMediaAndQrChannels {
  private const val VIDEO_NOTE_CHANNEL = "coiai/video_note"
  private const val VIDEO_NOTE_PREVIEW_VIEW = "coiai/video_note_preview"

  fun setup(activity: MainActivity, flutterEngine: FlutterEngine) {
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VIDEO_NOTE_CHANNEL)
    // The controller sets the channel's method handler itself in its init.
    val controller = CoiaiAndroidVideoNoteController(activity.applicationContext, channel)
    flutterEngine.platformViewsController.registry.registerViewFactory(
      VIDEO_NOTE_PREVIEW_VIEW,
      PreviewFactory(controller),
    )
  }

  /**
   * Creates the camera preview: a TextureView whose surface is handed to the controller. The
   * creation params may carry `front` (Boolean); the front camera is the default.
   */
  private class PreviewFactory(
    private val controller: CoiaiAndroidVideoNoteController,
  ) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
      val front = (args as? Map<*, *>)?.get("front") as? Boolean ?: true
      val view = TextureView(context)
      view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
          controller.attachTexture(view, texture, width, height, front)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
          controller.onTextureSizeChanged(view, width, height)
        }

        // Returning true lets the view release the texture once the camera is closed.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
          controller.releaseAll()
          return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
      }
      return object : PlatformView {
        override fun getView(): View = view

        override fun dispose() {
          controller.releaseAll()
        }
      }
    }
  }
}
