/*
 * Zero-argument function object that returns the reflected KType for Boolean.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanType31 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
