/*
 * Singleton function object that returns the reflected non-nullable Kotlin type Double when
 * invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object DoubleTypeProvider6 : () -> KType {
	override fun invoke() = typeOf<Double>()
}
