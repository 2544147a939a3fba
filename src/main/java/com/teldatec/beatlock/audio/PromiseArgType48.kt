/*
 * On each invoke, yields the non-nullable KType of Double through typeOf.
 */
package com.teldatec.beatlock.audio

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseArgType48 : Function0<KType> {
  override fun invoke() = typeOf<Double>()
}
