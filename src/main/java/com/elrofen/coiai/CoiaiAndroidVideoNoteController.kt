/*
 * Records short video notes from the Android camera for a Flutter method channel: it shows a live
 * preview on a TextureView and writes an MP4 into the app cache directory. Channel calls arrive on
 * the main thread, and most of their camera2 and MediaRecorder work is posted to one background
 * HandlerThread, whose results are posted back through mainHandler. A start waits in
 * pendingStartResult until the capture session is configured and the recorder has started. A stop
 * is held back so that each recording lasts at least 650 ms. Stopping releases the recorder,
 * closes the camera and quits the background thread, and startBgThread creates a new thread for
 * the next call.
 */
package com.elrofen.coiai

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal class CoiaiAndroidVideoNoteController(
  private val appContext: Context,
  channel: MethodChannel
) {
  /**
   * Used to answer channel results and to apply the TextureView matrix, because both must run on
   * the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * applyCenterCropTransform reads the view and its size; while either dimension is zero or less,
   * no matrix is applied.
   */
  private var activeTextureView: TextureView? = null
  private var previewViewWidth: Int = 0
  private var previewViewHeight: Int = 0

  /**
   * Both are null after a stop or releaseAll; startBgThread creates them again on demand.
   */
  private var bgThread: HandlerThread? = null
  private var bgHandler: Handler? = null

  /**
   * closeCameraSessionOnly clears all four together; previewBuilder is kept while a session is
   * live so that toggleTorchInternal can rebuild the repeating request from it.
   */
  private var cameraDevice: CameraDevice? = null
  private var previewSurface: Surface? = null
  private var captureSession: CameraCaptureSession? = null
  private var previewBuilder: CaptureRequest.Builder? = null

  // 摄像头 facing 状态：true=前置，false=后置。默认前置。
  private var useFrontCamera: Boolean = true
  /**
   * Set by attachTexture; while it is null, preview opening is skipped and a start retries for a
   * while before opening the camera.
   */
  private var previewTexture: SurfaceTexture? = null
  /**
   * At most one start waits at a time; completePendingStart answers it and clears it, so each
   * start result is answered once.
   */
  private var pendingStartResult: MethodChannel.Result? = null
  // Stops held back by the 650ms minimum, until their delayed stop runs.
  private val pendingStopResults = ArrayList<MethodChannel.Result>()

  private var mediaRecorder: MediaRecorder? = null
  private var currentOutputFile: File? = null
  /**
   * True from a start request until a stop or a failure. isRecording becomes true only once
   * MediaRecorder.start() has run, so the two differ while a start is in flight.
   */
  private var wantRecording: Boolean = false

  /**
   * Reset to false on camera switch and on stop, because a newly opened session's request has no
   * torch flag set.
   */
  private var torchOn: Boolean = false

  // 当前选用的视频尺寸与相机 sensor 方向（camera2 SENSOR_ORIENTATION，0/90/180/270）。
  // 打开相机时按 cameraId 选定，预览和录制共用同一套尺寸/旋转角。
  private var selectedVideoSize: Size = Size(1280, 720)
  /**
   * Set together with selectedVideoSize whenever a camera is chosen; the center-crop matrix and
   * the recorder's orientation hint both read it.
   */
  private var activeSensorOrientation: Int = 90

  // 是否正式进入录制阶段（MediaRecorder 已 start）。
  // stopRecording 据此判断是否需要等待"最低时长门槛"。
  private var isRecording: Boolean = false
  // 真正 MediaRecorder.start() 那一刻的 elapsedRealtime，用于实现 stopRecording 的最低时长守卫
  private var recordingStartElapsedMs: Long = 0

  /**
   * Each branch replies on the calling thread or posts the reply to the main thread; the camera
   * work itself runs on the background thread.
   */
  init {
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "startRecording" -> {
          // A missing "front" argument defaults to the front camera.
          val front = call.argument<Boolean>("front") ?: true
          startRecordingAsync(front, result)
        }
        "switchCamera" -> {
          // 录制中切换只换相机、不重建 MediaRecorder；空闲时按新方向重开预览。
          startBgThread()
          // The flip runs on the background thread, so it is ordered with start and stop work; the
          // channel result is answered at once, before the switch completes.
          bgHandler?.post {
            useFrontCamera = !useFrontCamera
            torchOn = false
            if (isRecording && mediaRecorder != null) {
              switchCameraDuringRecordingOnBgThread()
            } else if (!wantRecording) {
              reopenPreviewOnBgThread()
            }
          }
          result.success(null)
        }
        "stopRecording" -> {
          val cancel = call.argument<Boolean>("cancel") ?: false
          stopRecordingAsync(cancel, result)
        }
        "toggleTorch" -> {
          // Runs directly on the calling thread and is not posted to the background thread.
          result.success(toggleTorchInternal())
        }
        else -> result.notImplemented()
      }
    }
  }

  /**
   * Stores the view fields on the caller's thread, then opens the preview camera on the background
   * thread.
   */
  fun attachTexture(view: TextureView, texture: SurfaceTexture, width: Int, height: Int, front: Boolean) {
    activeTextureView = view
    previewTexture = texture
    previewViewWidth = width
    previewViewHeight = height
    startBgThread()
    // 在 bg 线程执行：录制中或即将录制时不动相机；空闲态按 front 打开预览相机。
    bgHandler?.post {
      // Skipped while a recording is active or starting, so the camera that the recorder is using
      // is not closed.
      if (wantRecording || isRecording) return@post
      useFrontCamera = front
      reopenPreviewOnBgThread()
    }
  }

  /**
   * Only the matrix is recomputed; the camera and the buffer size are not touched.
   */
  fun onTextureSizeChanged(view: TextureView, width: Int, height: Int) {
    activeTextureView = view
    previewViewWidth = width
    previewViewHeight = height
    applyCenterCropTransform()
  }

  /**
   * 按当前视频尺寸与视图尺寸，对 TextureView 应用 center-crop 矩阵。
   *
   * 默认 TextureView 会按 matrix 拉伸整张 buffer 填满 view；当 buffer 比例和 view 比例不一致时
   * 会出现拉伸变形。这里让 buffer 等比放大覆盖 view，超出 view 的部分被裁切（保留中心）。
   */
  private fun applyCenterCropTransform() {
    val view = activeTextureView ?: return
    val vw = previewViewWidth
    val vh = previewViewHeight
    // Example: a 1080x2400 view with 1280x720 video at orientation 90 gives rawW=720, rawH=1280,
    // bufRatio 0.5625 and viewRatio 0.45. So sx=1.25 and sy=1, and 12.5% of the width is cropped
    // from each side.
    if (vw <= 0 || vh <= 0) return

    // sensor orientation 在 90 / 270 时，buffer 逻辑宽高需要互换才能反映"屏幕方向"的 buffer 比例。
    val swapWh = activeSensorOrientation == 90 || activeSensorOrientation == 270
    val rawW = if (swapWh) selectedVideoSize.height.toFloat() else selectedVideoSize.width.toFloat()
    val rawH = if (swapWh) selectedVideoSize.width.toFloat() else selectedVideoSize.height.toFloat()
    if (rawW <= 0f || rawH <= 0f) return

    // Matrix 操作跑在 main 线程
    mainHandler.post {
      // vw, vh, rawW and rawH are captured before the post, so later size changes do not affect
      // this matrix.
      val viewRatio = vw.toFloat() / vh.toFloat()
      val bufRatio = rawW / rawH
      // center-crop：buffer 比例更"宽"（bufRatio > viewRatio）时按 sx 放大，
      // buffer 比例更"窄"则按 sy 放大
      val sx: Float
      val sy: Float
      if (bufRatio > viewRatio) {
        sy = 1f
        sx = bufRatio / viewRatio
      } else {
        sx = 1f
        sy = viewRatio / bufRatio
      }
      val m = Matrix()
      // Scaling about the view center makes the crop symmetric on both sides.
      m.setScale(sx, sy, vw / 2f, vh / 2f)
      view.setTransform(m)
    }
  }

  /**
   * 同一套逻辑服务 front/back：
   *  1) 优先选择 SCALER_STREAM_CONFIGURATION_MAP 里 MediaRecorder 支持的标准尺寸
   *     （1280x720 → 960x540 → 854x480 → 720x480 → 640x480），
   *     再退而选择最接近 960x540 的真实尺寸；
   *  2) 取 SENSOR_ORIENTATION 作为方向标识，供 MediaRecorder.setOrientationHint 使用。
   *
   * 返回 (videoSize, sensorOrientation)。
   */
  private fun chooseVideoSizeAndOrientation(
    mgr: CameraManager,
    camId: String
  ): Pair<Size, Int> {
    return try {
      val chars = mgr.getCameraCharacteristics(camId)
      // When the key is missing, the default is 270 for front and 90 for back.
      val sensorOrient = chars.get(CameraCharacteristics.SENSOR_ORIENTATION)
        ?: if (useFrontCamera) 270 else 90
      val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
      // These are the sizes a MediaRecorder surface accepts; the list is empty if the map is
      // missing.
      val sizes = map?.getOutputSizes(MediaRecorder::class.java)?.toList() ?: emptyList()

      val preferred = listOf(
        Size(1280, 720),
        Size(960, 540),
        Size(854, 480),
        Size(720, 480),
        Size(640, 480),
      )
      // Example: a camera offering 1920x1080 and 960x540 but not 1280x720 gets 960x540.
      var chosen: Size? = preferred.firstOrNull { p ->
        sizes.any { it.width == p.width && it.height == p.height }
      }
      // Example: offered sizes 1600x1200 and 800x600 leave only 800x600 after the filter, with
      // distance 160+60=220, so it is chosen. If nothing passes the filter, the first offered size
      // is used; if no size is offered, 640x480 is used.
      if (chosen == null) {
        // 退化策略：在宽 320..1280、高 240..960 的尺寸中选最接近 960x540 的
        chosen = sizes
          .filter { it.width in 320..1280 && it.height in 240..960 }
          .minByOrNull { kotlin.math.abs(it.width - 960) + kotlin.math.abs(it.height - 540) }
          ?: sizes.firstOrNull()
          ?: Size(640, 480)
      }
      Pair(chosen, sensorOrient)
    } catch (_: Throwable) {
      // 读取相机参数失败 → 退回 640x480 + 按前/后置的默认方向
      Pair(Size(640, 480), if (useFrontCamera) 270 else 90)
    }
  }

  /**
   * 预览开场 / 切摄像头时重开预览相机（无 MediaRecorder）：
   * 关闭整个会话后按当前方向重新打开对应相机。
   */
  private fun reopenPreviewOnBgThread() {
    // The old device is closed first, so that the new camera can be opened; with no texture the
    // preview waits for attachTexture.
    closeCameraSessionOnly()
    if (previewTexture == null) return
    openCameraOnBgThread(withRecorder = false, waitForTextureAttempts = 0)
  }

  /**
   * 录制中切前后摄像头：关闭旧会话与设备，打开目标摄像头，
   * 把预览 Surface 与 MediaRecorder.getSurface() 一并挂到新的 CaptureRequest 和会话上。
   * MediaRecorder 不重建。失败时不抛错。
   */
  private fun switchCameraDuringRecordingOnBgThread() {
    val handler = bgHandler ?: return
    // Needs a prepared, running recorder and a preview texture; without them the switch does
    // nothing beyond the flag flip already made.
    val recorder = mediaRecorder ?: return
    val tex = previewTexture ?: return
    val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
    val front = useFrontCamera
    val camId: String = try {
      val targetLens = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
      // If no camera has the wanted lens facing, the first camera id is used.
      mgr.cameraIdList
        .firstOrNull { id -> mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == targetLens }
        ?: mgr.cameraIdList.firstOrNull()
        ?: return
    } catch (_: Throwable) {
      return
    }
    try {
      // Only the orientation is taken. selectedVideoSize is kept because the recorder was prepared
      // with that size, and its orientation hint stays the one set at prepare().
      val sensorOrient = chooseVideoSizeAndOrientation(mgr, camId).second
      activeSensorOrientation = sensorOrient
      applyCenterCropTransform()
    } catch (_: Throwable) { /* ignore */ }

    // 关掉旧会话与设备，预览 Surface 在下面重新创建
    closeCameraSessionOnly()

    try {
      // The preview buffer matches the size the recorder surface was prepared for, so both targets
      // in one session share a size.
      tex.setDefaultBufferSize(selectedVideoSize.width, selectedVideoSize.height)
      previewSurface = Surface(tex)
      mgr.openCamera(camId, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          // A stop or a new start may have happened while the open was pending; comparing recorder
          // identity closes a camera that no longer belongs to this recording.
          if (!isRecording || mediaRecorder !== recorder) { camera.close(); return }
          cameraDevice = camera
          try {
            // 录制时用 TEMPLATE_RECORD，并使用连续视频对焦
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
              set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }
            val surfaces = ArrayList<Surface>()
            previewSurface?.let { ps ->
              builder.addTarget(ps)
              surfaces.add(ps)
            }
            recorder.surface?.let { rs ->
              builder.addTarget(rs)
              surfaces.add(rs)
            }
            if (surfaces.isEmpty()) return
            previewBuilder = builder
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
              override fun onConfigured(session: CameraCaptureSession) {
                // The same check is repeated, because the session is configured asynchronously
                // after the camera opens.
                if (!isRecording || mediaRecorder !== recorder) { runCatching { session.close() }; return }
                captureSession = session
                try {
                  session.setRepeatingRequest(builder.build(), null, handler)
                } catch (_: Throwable) { /* ignore */ }
              }
              override fun onConfigureFailed(session: CameraCaptureSession) {}
            }, handler)
          } catch (_: Throwable) { /* ignore */ }
        }
        override fun onDisconnected(camera: CameraDevice) { camera.close(); if (cameraDevice === camera) cameraDevice = null }
        override fun onError(camera: CameraDevice, error: Int) { camera.close(); if (cameraDevice === camera) cameraDevice = null }
      }, handler)
    } catch (_: Throwable) { /* ignore */ }
  }

  private fun startRecordingAsync(front: Boolean, result: MethodChannel.Result) {
    startBgThread()
    // If no handler exists, the start is answered false at once.
    val handler = bgHandler ?: run { result.success(false); return }
    handler.post {
      // Any earlier start still waiting is answered false before this one replaces it.
      completePendingStart(false)
      useFrontCamera = front
      wantRecording = true
      isRecording = false
      pendingStartResult = result
      // 18 retries at 30 ms wait about 540 ms for a preview texture.
      beginRecordingWhenReady(18)
    }
  }

  /**
   * Once the attempts run out, it proceeds even without a texture, and the session then holds only
   * the recorder surface.
   */
  private fun beginRecordingWhenReady(attemptsLeft: Int) {
    if (!wantRecording) {
      completePendingStart(false)
      return
    }
    // 预览 SurfaceTexture 尚未就绪时每 30ms 重试一次，直到 attemptsLeft 用完。
    if (previewTexture == null && attemptsLeft > 0) {
      // A stop clears wantRecording, so the next retry answers the start false.
      bgHandler?.postDelayed({ beginRecordingWhenReady(attemptsLeft - 1) }, 30)
      return
    }
    // The preview-only session is closed so the camera can be reopened with the recorder surface
    // added.
    closeCameraSessionOnly()
    openCameraOnBgThread(withRecorder = true, waitForTextureAttempts = 0)
  }

  private fun completePendingStart(ok: Boolean) {
    val cb = pendingStartResult ?: return
    pendingStartResult = null
    // Posted to the main thread; runCatching keeps a throwing result callback from escaping into
    // the main looper.
    mainHandler.post { runCatching { cb.success(ok) } }
  }

  /**
   * The caller must run this on the background thread. Failures answer a pending start false only
   * when withRecorder is set; preview failures are silent.
   */
  private fun openCameraOnBgThread(withRecorder: Boolean, waitForTextureAttempts: Int) {
    val handler = bgHandler ?: run {
      if (withRecorder) completePendingStart(false)
      return
    }
    try {
      val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: run {
        if (withRecorder) completePendingStart(false)
        return
      }
      // 按当前前/后置选相机 ID
      val targetLens = if (useFrontCamera) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
      val camId = mgr.cameraIdList.firstOrNull { id ->
        mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == targetLens
      } ?: mgr.cameraIdList.firstOrNull() ?: run {
        if (withRecorder) completePendingStart(false)
        return
      }
      val (videoSize, sensorOrient) = chooseVideoSizeAndOrientation(mgr, camId)
      // Stored so the matrix and a later camera switch use the same size and orientation.
      selectedVideoSize = videoSize
      activeSensorOrientation = sensorOrient
      // 预览尺寸就绪即应用一次 center-crop 矩阵
      applyCenterCropTransform()

      if (withRecorder) {
        // A recorder left by an earlier start is released, and its unfinished file deleted, before
        // both are replaced.
        try { mediaRecorder?.release() } catch (_: Throwable) {}
        currentOutputFile?.delete()
        // Names the file by the current time in milliseconds, inside the cache directory.
        val outFile = File(appContext.cacheDir, "coiai_vnote_${System.currentTimeMillis()}.mp4")
        currentOutputFile = outFile
        // The Context constructor is used from API 31; older versions use the deprecated
        // no-argument constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          MediaRecorder(appContext)
        } else {
          @Suppress("DEPRECATION")
          MediaRecorder()
        }
        // Stored at once, so the catch below releases it when a setter or prepare() throws.
        mediaRecorder = recorder
        // MediaRecorder requires the sources before setOutputFormat, the file, encoders and sizes
        // after it, and prepare() last; reordering these throws.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(outFile.absolutePath)
        recorder.setVideoEncodingBitRate(2_000_000)
        recorder.setVideoFrameRate(30)
        recorder.setVideoSize(videoSize.width, videoSize.height)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(96_000)
        recorder.setAudioSamplingRate(44100)
        // 把 camera2 sensor orientation 写进 mp4 旋转元数据；
        // 取值不是 0/90/180/270 时按前/后置取默认角度。
        val hint = when (sensorOrient) {
          0, 90, 180, 270 -> sensorOrient
          else -> if (useFrontCamera) 270 else 90
        }
        recorder.setOrientationHint(hint)
        // prepare() must finish before onOpened asks for recorder.surface.
        recorder.prepare()
      }

      // 预览 Surface：buffer 尺寸与录制用的 videoSize 一致
      previewTexture?.let { tex ->
        tex.setDefaultBufferSize(videoSize.width, videoSize.height)
        previewSurface = Surface(tex)
      }

      // Every callback runs on the background handler, so callbacks and posted work never run at
      // the same time.
      mgr.openCamera(camId, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          cameraDevice = camera
          try {
            // 录制时用 TEMPLATE_RECORD，预览用 TEMPLATE_PREVIEW；均使用连续视频对焦。
            val templateType = if (withRecorder) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW
            val builder = camera.createCaptureRequest(templateType).apply {
              set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }
            val surfaces = ArrayList<Surface>()
            // 预览始终挂;录制时同时挂 MediaRecorder surface
            previewSurface?.let { ps ->
              builder.addTarget(ps)
              surfaces.add(ps)
            }
            // The same prepared recorder is read through the field; a preview-only open attaches
            // just the preview surface.
            if (withRecorder) {
              mediaRecorder?.surface?.let { rs ->
                builder.addTarget(rs)
                surfaces.add(rs)
              }
            }
            if (surfaces.isEmpty()) {
              if (withRecorder) completePendingStart(false)
              return
            }
            previewBuilder = builder
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
              override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                try {
                  session.setRepeatingRequest(builder.build(), null, handler)
                  // Starts only if no stop cleared wantRecording while the session was being
                  // configured; preview-only opens never start the recorder.
                  if (withRecorder && wantRecording && !isRecording) {
                    mediaRecorder?.start()
                    isRecording = true
                    // Taken right after start(), so the 650 ms guard measures the time since the
                    // recorder actually began.
                    recordingStartElapsedMs = SystemClock.elapsedRealtime()
                    completePendingStart(true)
                  }
                } catch (_: Throwable) {
                  if (withRecorder) {
                    wantRecording = false
                    completePendingStart(false)
                  }
                }
              }
              override fun onConfigureFailed(session: CameraCaptureSession) {
                if (withRecorder) {
                  wantRecording = false
                  completePendingStart(false)
                }
              }
            }, handler)
          } catch (_: Throwable) {
            if (withRecorder) {
              wantRecording = false
              completePendingStart(false)
            }
          }
        }
        override fun onDisconnected(camera: CameraDevice) {
          camera.close(); cameraDevice = null
          // After recording has started, a disconnect leaves isRecording set, and the later stop
          // finishes the cleanup.
          if (withRecorder && !isRecording) {
            wantRecording = false
            completePendingStart(false)
          }
        }
        override fun onError(camera: CameraDevice, error: Int) {
          camera.close(); cameraDevice = null
          if (withRecorder && !isRecording) {
            wantRecording = false
            completePendingStart(false)
          }
        }
      }, handler)
    } catch (_: Throwable) {
      // The recorder is released even for a preview-only open.
      try { mediaRecorder?.release() } catch (_: Throwable) {}
      mediaRecorder = null
      if (withRecorder) {
        wantRecording = false
        completePendingStart(false)
      }
    }
  }

  /**
   * 在 bg 线程停止录制；录制开始不足 650ms 时推迟到满 650ms 再停，结果回到主线程。
   */
  private fun stopRecordingAsync(cancel: Boolean, result: MethodChannel.Result) {
    // With no background thread, the stop runs on the calling thread and answers it directly.
    val handler = bgHandler ?: run {
      val out = stopRecordingOnCurrentThread(cancel)
      result.success(out)
      return
    }
    handler.post {
      // 最低时长守卫: 若当前仍在录制且距 start 过小, 推迟 stopRecording
      if (!cancel && isRecording) {
        val sinceMs = SystemClock.elapsedRealtime() - recordingStartElapsedMs
        // Example: a stop 200 ms after start is delayed 450 ms, so it runs at 650 ms; a cancel is
        // never delayed.
        if (sinceMs in 0L..649L) {
          val delay = 650 - sinceMs
          // Kept in the list so that another stop running first can answer this result.
          pendingStopResults += result
          handler.postDelayed({
            // Removed first, so the stop below does not answer this same result a second time.
            pendingStopResults.remove(result)
            val path = stopRecordingOnCurrentThread(false)
            mainHandler.post { result.success(path) }
          }, delay)
          return@post
        }
      }
      val path = stopRecordingOnCurrentThread(cancel)
      mainHandler.post { result.success(path) }
    }
  }

  private fun stopRecordingOnCurrentThread(cancel: Boolean): String? {
    wantRecording = false
    // A start still in flight is answered false, and the flag cleared above keeps it from
    // starting.
    completePendingStart(false)
    // A stop still held back is answered null: quitting the thread below drops its delayed stop.
    pendingStopResults.forEach { cb -> mainHandler.post { cb.success(null) } }
    pendingStopResults.clear()
    val outFile = currentOutputFile
    currentOutputFile = null
    val wasRecording = isRecording
    isRecording = false
    torchOn = false

    var stoppedCleanly = false
    // stop() is called only after a real start(); otherwise the file is treated as unusable.
    if (wasRecording) {
      try {
        mediaRecorder?.stop()
        stoppedCleanly = true
      } catch (_: Throwable) {
        // stop 失败时输出文件不可用，按失败处理
      }
    }
    // 先 reset() 回到 Idle 状态，再 release()
    try {
      mediaRecorder?.reset()
    } catch (_: Throwable) {}
    try {
      mediaRecorder?.release()
    } catch (_: Throwable) {}
    mediaRecorder = null

    // Done after the recorder is released, so its input surface is gone before the camera session
    // closes.
    closeCameraSessionOnly()

    // quitSafely lets the current message finish but drops later delayed work; the next call
    // creates a new thread.
    try { bgThread?.quitSafely() } catch (_: Throwable) {}
    bgThread = null
    bgHandler = null

    // 取消 / stop 异常 / 文件太小: 删临时 mp4, 返回 null
    if (cancel || !stoppedCleanly || outFile == null || !outFile.exists() || outFile.length() <= 1024L) {
      try { outFile?.delete() } catch (_: Throwable) {}
      return null
    }
    return outFile.absolutePath
  }

  /**
   * The front camera always returns false, and a live session and builder are needed. Example: off
   * becomes FLASH_MODE_TORCH and returns true. The flag stays in the builder until the session is
   * closed.
   */
  private fun toggleTorchInternal(): Boolean {
    if (useFrontCamera) return false
    val builder = previewBuilder ?: return false
    val session = captureSession ?: return false
    return try {
      val newState = !torchOn
      builder.set(
        CaptureRequest.FLASH_MODE,
        if (newState) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
      )
      session.setRepeatingRequest(builder.build(), null, bgHandler)
      torchOn = newState
      torchOn
    } catch (_: Throwable) { false }
  }

  /**
   * Closes the session, the device and then the preview surface; the recorder and the background
   * thread are left as they are.
   */
  private fun closeCameraSessionOnly() {
    try { captureSession?.close() } catch (_: Throwable) {}
    captureSession = null
    try { cameraDevice?.close() } catch (_: Throwable) {}
    cameraDevice = null
    try { previewSurface?.release() } catch (_: Throwable) {}
    previewSurface = null
    previewBuilder = null
    // 注意：不停 bgThread
  }

  /** 彻底释放 */
  fun releaseAll() {
    // cancel=true, so a partial file is deleted and no path is kept.
    stopRecordingOnCurrentThread(true)
    previewTexture = null
    activeTextureView = null
  }

  private fun startBgThread() {
    // Does nothing while a thread exists, so every caller shares one background looper.
    if (bgThread != null) return
    val t = HandlerThread("CoiaiVideoNoteThread").apply { start() }
    bgThread = t
    bgHandler = Handler(t.looper)
  }

}
