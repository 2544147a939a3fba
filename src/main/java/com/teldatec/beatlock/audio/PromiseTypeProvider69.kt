/*
 * Singleton function object returning the reflected type of the Expo Promise class.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PromiseTypeProvider69 : () -> KType {
	override fun invoke() = typeOf<Promise>()
}
