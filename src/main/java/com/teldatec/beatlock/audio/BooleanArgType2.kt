/*
 * Singleton function object whose every call returns the reflected KType of Boolean.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanArgType2 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
