/*
 * Zero-argument function object that returns the reflected KType for String.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringType28 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
