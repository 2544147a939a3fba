/*
 * Zero-argument function object that returns the reflected KType for Int.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntType19 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
