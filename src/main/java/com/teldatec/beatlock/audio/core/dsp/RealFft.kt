/*
 * Computes a forward radix-2 FFT of a real block whose length is a power of two and keeps the
 * first half of the complex spectrum. The constructor builds the twiddle tables and the
 * bit-reversal permutation once. Each forward call reuses the private scratch arrays and
 * overwrites the public real and imag arrays, so read them before the next call.
 */
package com.teldatec.beatlock.audio.core.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** 轻量实值 FFT；输出前半复数谱 */
class RealFft(private val size: Int) {
    private val levels: Int
    private val cosTable: DoubleArray
    private val sinTable: DoubleArray
    private val bitReverse: IntArray

    init {
        require(size > 1 && (size and (size - 1)) == 0) {
            "FFT size $size is not a power of two"
        }
        levels = Integer.numberOfTrailingZeros(size)
        cosTable = DoubleArray(size / 2) { cos(2 * PI * it / size) }
        sinTable = DoubleArray(size / 2) { sin(2 * PI * it / size) }
        // Reverses all 32 bits, then keeps only the low levels bits; for size 8, index 1 maps to
        // 4.
        bitReverse = IntArray(size) { Integer.reverse(it) ushr (32 - levels) }
    }

    private val re = DoubleArray(size)
    private val im = DoubleArray(size)

    val real = FloatArray(size / 2)
    val imag = FloatArray(size / 2)

    fun forward(input: FloatArray) {
        // bit-reversal
        for (i in 0 until size) {
            re[bitReverse[i]] = input[i].toDouble()
            im[bitReverse[i]] = 0.0
        }
        var len = 1
        while (len < size) {
            val step = len * 2
            val stride = size / step
            var i = 0
            while (i < size) {
                var k = 0
                var j = i
                while (j < i + len) {
                    val wr = cosTable[k]
                    // The negated sine makes the twiddle e^(-2πik/size), the forward sign.
                    val wi = -sinTable[k]
                    val ur = re[j + len] * wr - im[j + len] * wi
                    val ui = re[j + len] * wi + im[j + len] * wr
                    re[j + len] = re[j] - ur
                    im[j + len] = im[j] - ui
                    re[j] += ur
                    im[j] += ui
                    // A stride of size/step lets every stage read the one shared table.
                    k += stride
                    j += 1
                }
                i += step
            }
            len = step
        }
        // Bins 0 to size/2 - 1 are copied, so the Nyquist bin is dropped.
        for (i in 0 until size / 2) {
            real[i] = re[i].toFloat()
            imag[i] = im[i].toFloat()
        }
    }
}
