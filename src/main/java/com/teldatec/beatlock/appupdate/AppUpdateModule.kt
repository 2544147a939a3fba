/*
 * Bridges JavaScript calls to BeatLockUpdate, which handles starting an update download, reporting
 * its progress, and checking and installing the finished package. It also copies an image into the
 * shared Pictures collection. An install runs in a fixed order: the download must be done, then
 * pass verification, then install permission is checked, and only then is the installer launched
 * and the notification cancelled. Every result sent back is a plain map or boolean.
 */
package com.teldatec.beatlock.appupdate

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 应用内更新的 JS 桥（expo-modules-core，本机模块名 AppUpdate）。
 * 下载交给 [BeatLockUpdate]；本模块只做「发起 / 查询 / 校验 + 拉起安装器」，另提供把图片存入系统相册。
 */
class AppUpdateModule : Module() {
  /**
   * Throws ReactContextLost when the bridge has no React context, so every exported function fails
   * rather than using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Returns the idle shape (0 bytes, total -1) when either the live status or the saved record is
   * null. Otherwise versionCode comes from the saved record, not from the caller's argument.
   */
  private fun statusMap(s: BeatLockUpdate.Status?): Map<String, Any?> {
    val saved = BeatLockUpdate.saved(context)
    return if (s == null || saved == null) {
      mapOf("state" to "idle", "versionCode" to null, "downloadedBytes" to 0L, "totalBytes" to -1L, "reason" to null)
    } else {
      mapOf("state" to s.state, "versionCode" to saved.versionCode, "downloadedBytes" to s.downloaded, "totalBytes" to s.total, "reason" to s.reason)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AppUpdate")

    // 交给 BeatLockUpdate 发起下载。
    AsyncFunction("startDownload") { version: String, versionCode: Int, url: String, checksum: String? ->
      BeatLockUpdate.start(context, version, versionCode, url, checksum)
    }

    Function("getDownloadStatus") { versionCode: Int ->
      statusMap(BeatLockUpdate.status(context, versionCode))
    }

    AsyncFunction("installDownloaded") { versionCode: Int ->
      val st = BeatLockUpdate.status(context, versionCode)
      // A null status also counts as notReady, because the safe call yields null and null is not
      // "done".
      if (st?.state != "done") return@AsyncFunction mapOf("result" to "notReady", "check" to "none")
      val (verdict, check) = BeatLockUpdate.verify(context)
      if (verdict == "missing") return@AsyncFunction mapOf("result" to "missing", "check" to check)
      // Any verdict other than "ok" or "missing" is treated as corrupt.
      if (verdict != "ok") {
        // 校验未通过：标记为损坏。
        BeatLockUpdate.markCorrupt(context)
        return@AsyncFunction mapOf("result" to "corrupt", "check" to check)
      }
      // 有当前 Activity 时用它拉起，否则用应用 Context。
      val act = appContext.currentActivity
      // Below Android 8.0 no settings screen is opened, but needsPermission is still returned.
      if (!BeatLockUpdate.canInstall(context)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
          // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
          if (act != null) act.startActivity(i) else context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return@AsyncFunction mapOf("result" to "needsPermission", "check" to check)
      }
      val intent = BeatLockUpdate.installIntent(context)
      if (intent == null) return@AsyncFunction mapOf("result" to "missing", "check" to check)
      if (act != null) act.startActivity(intent) else context.startActivity(intent)
      // Runs only if startActivity did not throw, so a failed launch keeps the notification.
      BeatLockUpdate.cancelNotification(context)
      mapOf("result" to "launched", "check" to check)
    }

    // 把图片经 MediaStore 写入 Pictures/BeatLock（_display_name + IS_PENDING）；仅 Android 10+，更低版本返回 false。
    // 入参：图片 source（drawable 名或带 :// 的 uri）+ 落库文件名。
    AsyncFunction("saveImageToGallery") { source: String, displayName: String ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@AsyncFunction false

      val resolver = context.contentResolver
      val meta = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BeatLock")
        // The pending flag hides the entry from other apps until it is cleared after the copy.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
      val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, meta)
        ?: throw IllegalStateException("相册写入失败")
      try {
        // A source containing "://" is opened as a content URI. Anything else is looked up as a
        // drawable name, where id 0 means not found.
        val input = if (source.contains("://")) {
          resolver.openInputStream(Uri.parse(source))
        } else {
          val id = context.resources.getIdentifier(source, "drawable", context.packageName)
          if (id == 0) null else context.resources.openRawResource(id)
        } ?: throw IllegalStateException("收款码图片读取失败")
        input.use { stream -> resolver.openOutputStream(uri)?.use { out -> stream.copyTo(out) } ?: throw IllegalStateException("相册写入失败") }
        // Clearing the values means the update changes only IS_PENDING.
        meta.clear()
        meta.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, meta, null, null)
        true
      } catch (e: Throwable) {
        // Removes the half-written pending entry, then rethrows so the JavaScript promise rejects.
        resolver.delete(uri, null, null)
        throw e
      }
    }
  }
}
