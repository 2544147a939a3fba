/*
 * Singleton function object whose every call returns the reflected KType of Int.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntArgType1 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
