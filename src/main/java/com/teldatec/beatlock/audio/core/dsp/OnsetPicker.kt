/*
 * Finds onset frames as local peaks that exceed a scaled local median plus a bias, suppressing any
 * peak too close to the last accepted one.
 */
package com.teldatec.beatlock.audio.core.dsp

/** Adaptive median-threshold picker with refractory suppression. */
class OnsetPicker(
    private val medianRadius: Int,
    private val multiplier: Float,
    private val bias: Float,
    private val refractoryFrames: Int,
) {
    fun pick(envelope: FloatArray, count: Int = envelope.size): List<Int> {
        // An envelope no longer than one full median window yields no onsets.
        if (count <= medianRadius * 2 + 1) return emptyList()
        val picks = ArrayList<Int>()
        // Starts far enough back that the first peak is never suppressed.
        var lastPick = -refractoryFrames - 1
        val neighborhood = FloatArray(medianRadius * 2 + 1)

        for (index in 1 until count - 1) {
            val value = envelope[index]
            // A peak must beat its left neighbour and at least match its right one, so on a flat
            // top only the first frame qualifies.
            if (value <= envelope[index - 1] || value < envelope[index + 1]) continue
            if (index - lastPick <= refractoryFrames) continue

            val start = maxOf(0, index - medianRadius)
            val endInclusive = minOf(count - 1, index + medianRadius)
            val size = endInclusive - start + 1
            System.arraycopy(envelope, start, neighborhood, 0, size)
            neighborhood.sort(0, size)
            val median = neighborhood[size / 2]
            // The median comes from a window clipped at the envelope edges; with a median of 1.0
            // the standard settings need a value above 1.6 + 0.6 = 2.2.
            if (value > median * multiplier + bias) {
                picks.add(index)
                lastPick = index
            }
        }
        return picks
    }

    companion object {
        /**
         * At 100 frames per second this gives a 16-frame median radius and a 5-frame refractory
         * gap.
         */
        fun standard(framesPerSecond: Double): OnsetPicker = OnsetPicker(
            medianRadius = maxOf(3, (0.16 * framesPerSecond).toInt()),
            multiplier = 1.6f,
            bias = 0.6f,
            refractoryFrames = maxOf(1, (framesPerSecond * 0.05).toInt()),
        )
    }
}
