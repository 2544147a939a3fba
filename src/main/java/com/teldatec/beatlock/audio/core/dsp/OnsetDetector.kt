/*
 * Turns each block of FFT_SIZE samples into one onset frame: the block is windowed, transformed,
 * log-compressed per bin and compared with the previous block, so only rising bins add to the
 * flux. Rises are summed into low, mid and high bands with edges near 150 Hz and 2 kHz, and the
 * total weights them 1.0, 0.6 and 0.4. The previous spectrum and the frame counter carry state
 * between calls, so blocks must be fed in order, with reset called before a new stream.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Streaming log-compressed spectral-flux onset function, split into low, mid and high bands.
 *
 * The low band receives the highest weight in the total.
 */
class OnsetDetector(private val sampleRate: Double) {
    /**
     * Periodic Hann window scaled by HANN_NORM.
     */
    private val window = FloatArray(FFT_SIZE) { index ->
        (1f - cos((2.0 * PI * index) / FFT_SIZE).toFloat()) * HANN_NORM
    }
    private val fft = RealFft(FFT_SIZE)
    private val windowed = FloatArray(FFT_SIZE)
    private val compressed = FloatArray(FFT_SIZE / 2)
    private val previousCompressed = FloatArray(FFT_SIZE / 2)
    private val lowUpperBin: Int
    private val midUpperBin: Int
    private var frameIndex = 0
    private var hasPreviousFrame = false

    init {
        val binWidth = sampleRate / FFT_SIZE
        // At 44100 Hz each bin is about 43.07 Hz wide, so the low band stops below bin 3 and the
        // mid band below bin 46; the mid edge is always above the low edge.
        lowUpperBin = max(1, min(FFT_SIZE / 2, (150.0 / binWidth).toInt()))
        midUpperBin = max(lowUpperBin + 1, min(FFT_SIZE / 2, (2_000.0 / binWidth).toInt()))
    }

    fun reset() {
        frameIndex = 0
        hasPreviousFrame = false
        previousCompressed.fill(0f)
    }

    /** [samples] must hold [FFT_SIZE] values starting at [offset]. */
    fun process(samples: FloatArray, offset: Int): OnsetFrame {
        for (index in 0 until FFT_SIZE) {
            windowed[index] = samples[offset + index] * window[index]
        }
        fft.forward(windowed)

        // The DC bin is held at zero so a constant offset never counts toward flux.
        compressed[0] = 0f
        for (bin in 1 until FFT_SIZE / 2) {
            val real = fft.real[bin] * FFT_SCALE
            val imaginary = fft.imag[bin] * FFT_SCALE
            val magnitude = sqrt(real * real + imaginary * imaginary)
            compressed[bin] = ln1p(magnitude * 32f)
        }

        var low = 0f
        var mid = 0f
        var high = 0f
        // The first frame after construction or reset has no reference spectrum and reports zero
        // flux.
        if (hasPreviousFrame) {
            for (bin in 1 until FFT_SIZE / 2) {
                val increase = compressed[bin] - previousCompressed[bin]
                if (increase <= 0f) continue
                when {
                    bin < lowUpperBin -> low += increase
                    bin < midUpperBin -> mid += increase
                    else -> high += increase
                }
            }
        }
        compressed.copyInto(previousCompressed)
        hasPreviousFrame = true

        return OnsetFrame(
            index = frameIndex++,
            low = low,
            mid = mid,
            high = high,
            total = low * 1.0f + mid * 0.6f + high * 0.4f,
        )
    }

    companion object {
        const val FFT_SIZE = 1_024
        const val HOP_SIZE = 256
        private const val FFT_SCALE = 2f
        private const val HANN_NORM = 0.8164966f
    }
}
