/*
 * Singleton function object that returns the reflected non-nullable Kotlin type String when
 * invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StringTypeProvider52 : () -> KType {
	override fun invoke() = typeOf<String>()
}
