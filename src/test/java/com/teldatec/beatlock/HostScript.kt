package com.teldatec.beatlock

import androidx.core.content.FileProvider
import com.teldatec.beatlock.audio.BeatLockAudioCore
import com.teldatec.beatlock.example.Host
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** A config of 100 BPM in 3/4, accented on each bar's first beat. */
const val WALTZ = """BeatLockAudio.setConfig [{"bpm":100,"meterBeats":3,"meterNumerator":3,"accentPattern":[2,1,1],"grouping":[3]}]"""

/** Runs script lines through the example host, in a fresh app, and returns what it printed. */
fun runScript(vararg lines: String): List<JSONObject> {
  // The app holds one audio core, and FileProvider its paths, per process; each test is a new process to them.
  BeatLockAudioCore.peekEngine()?.teardown()?.also { Thread.sleep(50) }
  BeatLockAudioCore::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
  (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  val bytes = ByteArrayOutputStream()
  Host(PrintStream(bytes, true)).run(lines.toList())
  return bytes.toString().lines().filter { it.startsWith("{") }.map(::JSONObject)
}

fun List<JSONObject>.events(name: String) = filter { it.optString("event") == name }.map { it.getJSONObject("body") }

fun List<JSONObject>.results(call: String) = filter { it.optString("call") == call }.map { it.opt("result") ?: it.getJSONObject("error") }
