/*
 * The example host: plays Expo and the JavaScript side under Robolectric. It creates both modules
 * as Expo would (AppContext, definition(), OnCreate) and runs a script, one command a line,
 * printing each result, rejection and event as a JSON line. It runs the services the app starts,
 * and prints each notification posted, changed or removed.
 *
 *   BeatLockAudio.setConfig [{"bpm":100,"meterBeats":3}]    call a function with JSON arguments
 *   wait 2000                                                 let the app run (main looper too)
 *   mic clicks.wav | mic loopback 40 | mic off                what the microphone hears (from the next record)
 *   permission RECORD_AUDIO grant|deny
 *   route speaker|headphones|bluetooth                        plug or unplug an output device
 *   view BeatFlashView {"level":"strong"}                     create a view, or set its props
 *   touch                                                     touch down and up on the last view
 *   png flash.png                                             draw the last view into a picture
 *
 * Run: mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false -Dscript=FILE
 * ("-" reads the script from standard input.)
 */
package com.teldatec.beatlock.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.teldatec.beatlock.appupdate.AppUpdateModule
import com.teldatec.beatlock.audio.BeatLockAudioModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostMicrophone::class])
class ExampleHost {
  @Test
  fun run() {
    val script = System.getProperty("script") ?: "-"
    val lines = if (script == "-") System.`in`.bufferedReader().readLines() else File(script).readLines()
    Host(System.out).run(lines)
  }
}

/** One app process: the modules, the activity that holds views, the microphone and the routes. */
class Host(private val out: PrintStream) {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val appContext = AppContext(app, activity)
  private val modules = mapOf("BeatLockAudio" to BeatLockAudioModule(), "AppUpdate" to AppUpdateModule())
    .mapValues { (_, module) -> module.also { it.appContext = appContext }.definition() }
  private val content = FrameLayout(activity).also { activity.setContentView(it) }
  private val views = LinkedHashMap<String, View>()
  private var lastView: View? = null
  private val audioManager = app.getSystemService(Application.AUDIO_SERVICE) as AudioManager
  private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  private var plugged: AudioDeviceInfo? = null
  private val unsettled = AtomicInteger()
  private val notificationManager = app.getSystemService(Application.NOTIFICATION_SERVICE) as NotificationManager
  private val services = HashMap<String, ServiceController<Service>>()
  private var startIds = 0
  private var shown = mapOf<Int, Pair<String?, String?>>()

  init {
    appContext.eventListener = { name, body -> print(JSONObject().put("event", name).put("body", json(body))) }
    shadowOf(audioManager).setOutputDevices(listOf(speaker))
    // Frames come only as the clock moves, so their times follow the wall clock, not run ahead.
    ShadowChoreographer.setPaused(true)
    syncClock()
    modules.values.forEach { it.onCreate?.invoke() }
    // What the modules posted on creation (the route monitor's start) runs before the script.
    waitMs(0)
  }

  fun run(lines: List<String>) {
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      val (command, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
      when (command) {
        "wait" -> waitMs(rest.toLong())
        "mic" -> mic(rest.split(Regex("\\s+")))
        "permission" -> permission(rest.split(Regex("\\s+")))
        "route" -> route(rest)
        "view" -> view(rest)
        "touch" -> touch()
        "png" -> png(File(rest))
        else -> call(command, rest)
      }
    }
    // Calls still running (a calibration) settle before the host ends.
    while (unsettled.get() > 0) waitMs(50)
    waitMs(0)
    modules.values.forEach { it.onDestroy?.invoke() }
    // The app's process ends, and its services with it.
    services.values.forEach { it.destroy() }
  }

  @Synchronized private fun print(line: JSONObject) = out.println(line)

  private fun settle(line: JSONObject) {
    print(line)
    unsettled.decrementAndGet()
  }

  // ---- calls ----

  private fun call(name: String, argsText: String) {
    val (module, function) = name.split('.', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val definition: ModuleDefinitionData = modules[module] ?: error("unknown module $module")
    val args = if (argsText.isBlank()) emptyList<Any?>() else plain(JSONTokener(argsText).nextValue()) as List<*>
    val fn = definition.functions[function] ?: error("unknown function $name")
    unsettled.incrementAndGet()
    fn.call(args, object : Promise {
      override fun resolve(value: Any?) = settle(JSONObject().put("call", name).put("result", json(value)))

      override fun reject(code: String, message: String?, cause: Throwable?) =
        settle(JSONObject().put("call", name).put("error", JSONObject().put("code", code).put("message", message)))
    })
    waitMs(0)
  }

  // ---- time ----

  /** Runs for [ms] of wall time, with Robolectric's clock (and so the main looper) kept on it. */
  fun waitMs(ms: Long) {
    val end = System.nanoTime() + ms * 1_000_000
    do {
      syncClock()
      serve()
      if (ms > 0) Thread.sleep(5)
    } while (System.nanoTime() < end)
    syncClock()
    serve()
  }

  /** Moves Robolectric's clock up to System.nanoTime, so frame times share the engine's clock. */
  private fun syncClock() {
    val lagMs = System.nanoTime() / 1_000_000 - SystemClock.uptimeMillis()
    shadowOf(Looper.getMainLooper()).idleFor(maxOf(lagMs, 0), TimeUnit.MILLISECONDS)
  }

  // ---- services and notifications ----

  /** Creates and starts each service the app started, as Android does; prints the notifications that changed. */
  private fun serve() {
    // A service that stopped itself is destroyed, so the next start creates a new one.
    services.values.removeAll { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.startCommand(0, ++startIds)
    }
    val now = notificationManager.activeNotifications.associate { posted ->
      posted.id to posted.notification.extras.let { it.getCharSequence(Notification.EXTRA_TITLE)?.toString() to it.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
    }
    now.forEach { (id, content) -> if (shown[id] != content) print(JSONObject().put("notification", id).put("title", content.first).put("text", content.second)) }
    (shown.keys - now.keys).forEach { print(JSONObject().put("notificationRemoved", it)) }
    shown = now
  }

  // ---- microphone ----

  private val loopback = Loopback().also { ShadowAudioTrack.addAudioDataListener(it) }

  private fun mic(args: List<String>) {
    HostMicrophone.source = when (args[0]) {
      "off" -> { _ -> { 0f } }
      "loopback" -> { rate -> loopback.from(rate, args[1].toDouble()) }
      else -> Wav.read(File(args[0])).let { wav -> { rate -> { i -> wav.at(i, rate) } } }
    }
  }

  /**
   * Keeps the last ten seconds of what the engine writes into any AudioTrack, by wall time: a track
   * sounds from the time of its first write, one frame after another.
   */
  private class Loopback : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val rate = 48_000
    private val startNs = System.nanoTime()
    private val heard = FloatArray(rate * 10)
    private var track: AudioTrack? = null
    private var first = 0L
    private var frames = 0L

    @Synchronized override fun onAudioDataWritten(track: AudioTrack, audioData: ByteArray, format: AudioFormat) {
      val floats = ByteBuffer.wrap(audioData).order(ByteOrder.nativeOrder()).asFloatBuffer()
      if (track !== this.track) { this.track = track; first = System.nanoTime(); frames = 0 }
      val at = (first - startNs) * rate / 1_000_000_000L + frames * rate / track.sampleRate
      for (i in 0 until (floats.limit().toLong() * rate / track.sampleRate).toInt()) {
        heard[((at + i) % heard.size).toInt()] = floats.get((i.toLong() * track.sampleRate / rate).toInt())
      }
      frames += floats.limit()
    }

    /** What a record at [recordRate] that starts now hears at each of its frames, [delayMs] late. */
    fun from(recordRate: Int, delayMs: Double): (Long) -> Float {
      val offset = (System.nanoTime() - startNs) * rate / 1_000_000_000L - (delayMs * rate / 1000).toLong()
      return { i -> (offset + i * rate / recordRate).let { at -> synchronized(this) { if (at < 0) 0f else heard[(at % heard.size).toInt()] } } }
    }
  }

  /** A mono or stereo 16-bit PCM WAV, read as floats of its first channel. */
  private class Wav(val rate: Int, val samples: FloatArray) {
    fun at(i: Long, atRate: Int): Float {
      val j = (i * rate / atRate).toInt()
      return if (j < samples.size) samples[j] else 0f
    }

    companion object {
      fun read(file: File): Wav {
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var rate = 48_000
        var channels = 1
        while (pos + 8 <= buf.limit()) {
          val id = String(ByteArray(4) { buf.get(pos + it) })
          val size = buf.getInt(pos + 4)
          if (id == "fmt ") {
            channels = buf.getShort(pos + 10).toInt()
            rate = buf.getInt(pos + 12)
          } else if (id == "data") {
            val frames = minOf(size, buf.limit() - pos - 8) / (2 * channels)
            return Wav(rate, FloatArray(frames) { buf.getShort(pos + 8 + it * 2 * channels) / 32768f })
          }
          pos += 8 + size + (size and 1)
        }
        error("no data chunk in $file")
      }
    }
  }

  // ---- permissions and routes ----

  private fun permission(args: List<String>) {
    val name = if ('.' in args[0]) args[0] else "android.permission.${args[0]}"
    val shadow = shadowOf(app)
    if (args.getOrNull(1) == "deny") shadow.denyPermissions(name) else shadow.grantPermissions(name)
    // Installing other apps is a per-app setting the user turns on, not a runtime permission.
    if (name == android.Manifest.permission.REQUEST_INSTALL_PACKAGES) shadowOf(app.packageManager).setCanRequestPackageInstalls(args.getOrNull(1) != "deny")
  }

  /** Unplugs the last plugged device, then plugs the named one; the device callbacks fire. */
  private fun route(kind: String) {
    val type = when (kind) {
      "speaker" -> null
      "headphones" -> AudioDeviceInfo.TYPE_WIRED_HEADSET
      "bluetooth" -> AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
      else -> error("unknown route $kind (speaker, headphones, bluetooth)")
    }
    plugged?.let { shadowOf(audioManager).removeOutputDevice(it, true) }
    plugged = type?.let { device(it) }?.also { shadowOf(audioManager).addOutputDevice(it, true) }
    waitMs(0)
  }

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  // ---- views ----

  private fun view(text: String) {
    val (name, propsText) = text.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "{}" } }
    val definition = modules.values.firstNotNullOfOrNull { it.views[name] } ?: error("unknown view $name")
    val view = views.getOrPut(name) {
      definition.createView(activity, appContext).also { content.addView(it, FrameLayout.LayoutParams(VIEW_W, VIEW_H)) }
    }
    @Suppress("UNCHECKED_CAST")
    definition.setProps(view, plain(JSONTokener(propsText).nextValue()) as Map<String, Any?>)
    lastView = view
    waitMs(0)
  }

  private fun touch() {
    val view = lastView ?: error("no view yet")
    val now = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, VIEW_W / 2f, VIEW_H / 2f, 0))
    }
    waitMs(0)
  }

  private fun png(file: File) {
    val view = lastView ?: error("no view yet")
    view.measure(View.MeasureSpec.makeMeasureSpec(VIEW_W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_H, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, VIEW_W, VIEW_H)
    val bitmap = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val centre = bitmap.getPixel(VIEW_W / 2, VIEW_H / 2)
    print(JSONObject().put("png", file.path).put("centre", String.format("#%08X", centre)))
  }

  companion object {
    const val VIEW_W = 240
    const val VIEW_H = 120

    /** JSON values as the JS bridge hands them over: maps, lists, numbers, strings, null. */
    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      else -> value
    }

    /** A result or event body as JSON; what JSON cannot hold (NaN, objects) is written as text. */
    fun json(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), json(v)) } }
      is Iterable<*> -> JSONArray(value.map { json(it) })
      is Array<*> -> JSONArray(value.map { json(it) })
      is Double -> if (value.isFinite()) value else value.toString()
      is Float -> if (value.isFinite()) value.toDouble() else value.toString()
      is Number, is Boolean, is String -> value
      else -> value.toString()
    }
  }
}
