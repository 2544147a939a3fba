/*
 * Returns one sound's PCM buffer for a click voice, with five stored buffers and null for the
 * silent voice.
 */
package com.teldatec.beatlock.audio.core

/** The five signature voices of one sound. */
class ClickPack(
    val soundId: String,
    val gains: VoiceGains,
    private val accent: FloatArray,
    private val normal: FloatArray,
    private val sub: FloatArray,
    private val countIn: FloatArray,
    private val poly: FloatArray,
) {
    /**
     * The when covers every ClickVoice entry, so a new voice fails to compile until mapped here.
     */
    fun pcm(voice: ClickVoice): FloatArray? =
        when (voice) {
            ClickVoice.SILENT -> null
            ClickVoice.ACCENT -> accent
            ClickVoice.NORMAL -> normal
            ClickVoice.SUB -> sub
            ClickVoice.COUNT_IN -> countIn
            ClickVoice.POLY -> poly
        }
}
