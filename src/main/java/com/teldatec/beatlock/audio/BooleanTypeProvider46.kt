/*
 * Singleton function object that returns the reflected Kotlin type Boolean when invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object BooleanTypeProvider46 : () -> KType {
	override fun invoke() = typeOf<Boolean>()
}
