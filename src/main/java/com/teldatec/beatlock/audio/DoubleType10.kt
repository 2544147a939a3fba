/*
 * Zero-argument function object that returns the reflected KType for Double.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleType10 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
