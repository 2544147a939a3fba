/*
 * Returns the non-nullable String KType from typeOf whenever it is invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ViewPropString2 : () -> KType { override fun invoke(): KType = typeOf<String>() }
