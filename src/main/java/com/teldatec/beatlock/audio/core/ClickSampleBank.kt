/*
 * Synthesises the click voices of a sound: each a short sine burst with a fast exponential decay,
 * its level following the voice gains. An unknown sound id plays the default sound.
 */
package com.teldatec.beatlock.audio.core

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

object ClickSampleBank {
    /** Pitch (Hz) and peak level of one voice. */
    private class Tone(val hz: Double, val level: Double)

    /** The voices of one sound, in ClickPack order. */
    private class Sound(val accent: Tone, val normal: Tone, val sub: Tone, val countIn: Tone, val poly: Tone)

    private val SOUNDS = mapOf(
        "classic" to Sound(
            accent = Tone(1_600.0, 0.9),
            normal = Tone(1_000.0, 0.7),
            sub = Tone(800.0, 0.45),
            countIn = Tone(1_250.0, 0.6),
            poly = Tone(700.0, 0.6),
        ),
    )

    private const val CLICK_MS = 30.0
    private const val DECAY_MS = 6.0

    /** The pack keeps the requested id, so the engine does not rebuild it for a fallback. */
    fun pack(soundId: String, gains: VoiceGains, sampleRate: Int): ClickPack {
        val sound = sound(soundId)
        return ClickPack(
            soundId = soundId,
            gains = gains,
            accent = click(sound.accent, gains.accent, sampleRate),
            normal = click(sound.normal, gains.normal, sampleRate),
            sub = click(sound.sub, gains.sub, sampleRate),
            // Count-in and polyrhythm clicks are regular beats, so they follow the normal gain.
            countIn = click(sound.countIn, gains.normal, sampleRate),
            poly = click(sound.poly, gains.normal, sampleRate),
        )
    }

    /** The accent and normal clicks of a sound, for an audition. */
    fun previewPair(soundId: String, gains: VoiceGains, sampleRate: Int): Pair<FloatArray, FloatArray> {
        val sound = sound(soundId)
        return Pair(click(sound.accent, gains.accent, sampleRate), click(sound.normal, gains.normal, sampleRate))
    }

    private fun sound(soundId: String): Sound = SOUNDS[soundId] ?: SOUNDS.getValue(EngineConfig.FALLBACK.soundId)

    private fun click(tone: Tone, gain: Double, sampleRate: Int): FloatArray {
        val frames = (CLICK_MS / 1000.0 * sampleRate).toInt()
        val decayFrames = DECAY_MS / 1000.0 * sampleRate
        return FloatArray(frames) { i ->
            (tone.level * gain * exp(-i / decayFrames) * sin(2 * PI * tone.hz * i / sampleRate)).toFloat()
        }
    }
}
