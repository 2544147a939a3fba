/*
 * Singleton with no parameters that returns the reflected KType for Kotlin's non-nullable String.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object Lambda90StringPropType1 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
