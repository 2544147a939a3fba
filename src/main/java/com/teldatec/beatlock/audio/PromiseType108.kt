/*
 * Zero-argument function object that returns the reflected KType for Promise.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseType108 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
