/*
 * Singleton function object whose every call returns the reflected KType of String.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringArgType2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
