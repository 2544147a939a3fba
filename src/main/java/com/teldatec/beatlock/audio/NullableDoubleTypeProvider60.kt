/*
 * Returns the reflected type Double?, whose marked nullability lets it admit null.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NullableDoubleTypeProvider60 : () -> KType {
	override fun invoke() = typeOf<Double?>()
}
