package com.teldatec.beatlock.audio

import com.teldatec.beatlock.WALTZ
import com.teldatec.beatlock.example.HostMicrophone
import com.teldatec.beatlock.runScript
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostMicrophone::class])
class BeatVisualsTest {
  /**
   * The view's centre colour in pictures taken every 25 ms over two seconds of one 3/4 bar at 100 BPM, each with the beatInBar
   * of the last tick before it and of a tick printed before the next picture: a frame shows a beat up to a frame ahead of its
   * event, which the engine's event thread prints while the host draws.
   */
  private fun playAndPicture(view: String): List<Pair<Set<Int>, String>> {
    val png = File.createTempFile("view", ".png").path
    val out = runScript(
      WALTZ, """BeatLockAudio.setPlayRules [0, "bars", 1]""", view, "BeatLockAudio.play", *Array(160) { if (it % 2 == 0) "wait 25" else "png $png" }, "BeatLockAudio.stop",
    )
    var beat = -1
    val pictures = mutableListOf<Pair<MutableSet<Int>, String>>()
    for (line in out) {
      if (line.optString("event") == "onTick") {
        beat = line.getJSONObject("body").getInt("beatInBar")
        pictures.lastOrNull()?.first?.add(beat)
      }
      if (line.has("png")) pictures += mutableSetOf(beat) to line.getString("centre")
    }
    return pictures
  }

  @Test
  fun flashShowsTheDownbeatColourOnBeatOneAndTheBeatColourAfter() {
    val pictures = playAndPicture("""view BeatFlashView {"level":"strong","beatColor":"#00FF00","downbeatColor":"#FF0000"}""")
    val lit = pictures.filter { it.second != "#00000000" }
    assertTrue(lit.any { it.second.endsWith("FF0000") } && lit.any { it.second.endsWith("00FF00") })
    lit.forEach { (beats, colour) -> assertTrue("$beats $colour", beats.any { colour.takeLast(6) == if (it == 0) "FF0000" else "00FF00" }) }
    assertTrue(pictures.zipWithNext().any { (a, b) -> a.second != "#00000000" && b.second == "#00000000" })
  }

  @Test
  fun pulseLightsOnlyOnItsSlot() {
    val lit = playAndPicture("""view BeatPulseView {"mode":"strong","slot":2}""").filter { it.second != "#00000000" }
    assertTrue(lit.isNotEmpty())
    lit.forEach { (beats, _) -> assertTrue("$beats", 2 in beats) }
  }
}
