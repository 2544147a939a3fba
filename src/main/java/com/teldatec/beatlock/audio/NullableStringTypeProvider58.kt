/*
 * Returns the reflected type String?, whose marked nullability lets it admit null.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NullableStringTypeProvider58 : () -> KType {
	override fun invoke() = typeOf<String?>()
}
