/*
 * Singleton function object that returns the reflected non-nullable Kotlin type Int when invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object IntTypeProvider4 : () -> KType {
	override fun invoke() = typeOf<Int>()
}
