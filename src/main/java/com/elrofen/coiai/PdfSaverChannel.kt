/*
 * Registers a Flutter method channel whose saveToDownloads call copies an app file into the public
 * Downloads or Pictures collection and replies with the target folder name. The handler validates
 * the path, runs saveToPublicDir on a new thread and posts the outcome back to the main looper,
 * because MethodChannel results are answered on the platform thread. On API 29+, the copy goes
 * through MediaStore with a pending row that is published only after a full copy. On older
 * versions, the file is written directly into the public directory and the media scanner is asked
 * to index it.
 */
package com.elrofen.coiai

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream

object PdfSaverChannel {
    private const val CHANNEL = "com.cryptosee/pdf_saver"

    fun setup(context: Context, flutterEngine: FlutterEngine) {
        // Only the application context is captured by the handler and the worker thread.
        val appContext = context.applicationContext
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "saveToDownloads" -> {
                        val srcPath = call.argument<String>("path")
                        // Both null and empty paths are rejected before any thread starts.
                        if (srcPath.isNullOrEmpty()) {
                            result.error("INVALID_ARGS", "path is required", null)
                            return@setMethodCallHandler
                        }
                        val mime = call.argument<String>("mime") ?: "application/pdf"
                        // Any dir other than "Pictures" in any letter case selects Downloads; for
                        // example, "pictures" gives Pictures and "Documents" gives Downloads.
                        val dir = call.argument<String>("dir") ?: "Downloads"
                        // 后台线程复制，避免阻塞主线程
                        Thread {
                            var newPath: String? = null
                            try {
                                // Any exception leaves newPath null, which the main-thread block
                                // turns into an error code.
                                newPath = saveToPublicDir(appContext, srcPath, mime, dir)
                            } catch (_: Exception) {}
                            Handler(Looper.getMainLooper()).post {
                                when {
                                    // On success the reply is a folder label, not a full path or
                                    // URI.
                                    newPath != null -> result.success(newPath)
                                    // Android 9 及以下未授予权限
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                        appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        // On API 28 or lower without the write permission, the
                                        // failure is reported as NO_PERMISSION; every other
                                        // failure is reported as SAVE_FAILED.
                                        != PackageManager.PERMISSION_GRANTED ->
                                        result.error("NO_PERMISSION", "WRITE_EXTERNAL_STORAGE not granted", null)
                                    else -> result.error("SAVE_FAILED", "copy failed", null)
                                }
                            }
                        }.start()
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun saveToPublicDir(
        context: Context,
        srcPath: String,
        mime: String,
        dir: String,
    ): String {
        val srcFile = File(srcPath)
        // A missing source file throws, and the caller reports this as a failure.
        if (!srcFile.exists()) throw IllegalArgumentException("source file missing")
        val fileName = srcFile.name
        val isPictures = dir.equals("Pictures", ignoreCase = true)
        // Resolved only on first use in the API 29+ branch: MediaStore.Downloads does not exist
        // before API 29.
        val collection by lazy {
            if (isPictures) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // IS_PENDING = 1 hides the new row from other apps until the copy completes.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // Only DISPLAY_NAME is requested; MediaStore decides the final name if that name is
            // already taken.
            val targetUri = resolver.insert(collection, values)
                ?: throw IllegalStateException("MediaStore insert failed")
            try {
                resolver.openOutputStream(targetUri).use { out ->
                    if (out == null) throw IllegalStateException("output stream unavailable")
                    // Both streams are closed by use, even when the copy throws.
                    FileInputStream(srcFile).use { it.copyTo(out) }
                }
            } catch (e: Exception) {
                // 清理 pending 但失败的记录
                resolver.delete(targetUri, null, null)
                // Rethrown after cleanup, so the caller reports the failure.
                throw e
            }
            // 复制成功，取消 pending 标志，文件管理器可见
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(targetUri, values, null, null)
            // The returned label is fixed and does not reflect any name MediaStore chose.
            return if (isPictures) "Pictures" else Environment.DIRECTORY_DOWNLOADS
        } else {
            val storageDir = if (isPictures) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS
            val publicDir = Environment.getExternalStoragePublicDirectory(storageDir)
            if (!publicDir.exists()) publicDir.mkdirs()
            val destFile = File(publicDir, fileName)
            // overwrite = true replaces an existing file with the same name in the public
            // directory.
            srcFile.copyTo(destFile, overwrite = true)
            // 通知媒体库刷新
            MediaScannerConnection.scanFile(context, arrayOf(destFile.absolutePath), arrayOf(mime), null)
            // Returns the same labels as the API 29+ branch, so Flutter gets one format on all
            // versions.
            return if (isPictures) "Pictures" else Environment.DIRECTORY_DOWNLOADS
        }
    }
}
