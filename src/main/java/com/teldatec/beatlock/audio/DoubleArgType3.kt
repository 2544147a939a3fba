/*
 * Singleton function object whose every call returns the reflected KType of Double.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleArgType3 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
