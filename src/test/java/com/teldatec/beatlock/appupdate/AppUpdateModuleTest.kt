/*
 * Drives the app-update module through host scripts under Robolectric, against a local HTTP server
 * that serves a fixed fake APK. Each test sends script lines to the module, then checks the
 * printed call results, the download status, the activity the module started and the gallery
 * insert it made. JUnit builds a new instance for each test, so each test gets its own server and
 * port, and the @After method stops that server.
 */
package com.teldatec.beatlock.appupdate

import android.content.Intent
import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import com.teldatec.beatlock.results
import com.teldatec.beatlock.runScript
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdateModuleTest {
  /**
   * The bytes are deterministic, so the SHA-256 below is the same on every run.
   */
  private val apk = ByteArray(100_000) { (it * 31).toByte() }
  /**
   * Port 0 lets the system pick a free port, and url reads the port back from the bound address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // HttpServer matches contexts by path prefix, so a request for /gone.apk finds no handler and
    // gets a 404.
    createContext("/app.apk") { exchange ->
      exchange.sendResponseHeaders(200, apk.size.toLong())
      // Closing the body ends the exchange, so the client sees the response complete.
      exchange.responseBody.use { it.write(apk) }
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}"
  /**
   * This is the uppercase hex digest of the served bytes, passed as the expected checksum so that
   * a correct download verifies.
   */
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }

  @After fun stop() = server.stop(0)

  /**
   * A call's result line carries either its result or its error object, and both are JSONObjects
   * here, so the cast holds.
   */
  private fun status(out: List<JSONObject>) = out.results("AppUpdate.getDownloadStatus").map { it as JSONObject }

  @Test
  fun downloadThenInstallLaunchesTheInstaller() {
    // The first install comes before the permission is granted and the second comes after it. Only
    // one status call is made, so status(out) has a single entry.
    val out = runScript(
      """AppUpdate.startDownload ["1.7.0", 7, "$url/app.apk", "$sha"]""", "wait 1500",
      "AppUpdate.getDownloadStatus [7]", "AppUpdate.installDownloaded [7]",
      "permission REQUEST_INSTALL_PACKAGES grant", "AppUpdate.installDownloaded [7]",
    )
    val done = status(out).single()
    assertEquals("done", done.getString("state"))
    assertEquals(apk.size, done.getInt("downloadedBytes"))
    assertEquals(apk.size, done.getInt("totalBytes"))
    assertEquals(listOf("needsPermission", "launched"), out.results("AppUpdate.installDownloaded").map { (it as JSONObject).getString("result") })
    // nextStartedActivity removes each intent from the queue as it is read, and returns null when
    // the queue is empty. The sequence skips any unknown-sources settings screen started along the
    // way and takes the first other activity.
    val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first { it.action != android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("content", started.data?.scheme)
    // The installer must be able to read the content URI, so the grant flag has to be set on the
    // intent.
    assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun wrongChecksumIsCorruptAndMissingFileFails() {
    // Id 8 is installed before any download of it, giving notReady. It is then downloaded with
    // checksum "00", which cannot match, giving corrupt. Id 9 points at an unserved path, so its
    // download fails.
    val out = runScript(
      "AppUpdate.installDownloaded [8]",
      """AppUpdate.startDownload ["1.8.0", 8, "$url/app.apk", "00"]""", "wait 1500", "AppUpdate.installDownloaded [8]",
      """AppUpdate.startDownload ["1.9.0", 9, "$url/gone.apk", null]""", "wait 1500", "AppUpdate.getDownloadStatus [9]",
    )
    assertEquals(listOf("notReady", "corrupt"), out.results("AppUpdate.installDownloaded").map { (it as JSONObject).getString("result") })
    val failed = status(out).single()
    assertEquals("failed", failed.getString("state"))
    assertEquals("http 404", failed.getString("reason"))
  }

  @Test
  fun imageIsSavedIntoTheGallery() {
    // The single insert must target the external images collection with the requested file name.
    val out = runScript("""AppUpdate.saveImageToGallery ["beatlock_notification", "code.jpg"]""")
    assertEquals(true, out.results("AppUpdate.saveImageToGallery").single())
    val row = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.single()
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
    assertEquals("code.jpg", row.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
  }
}
