/*
 * Returns the non-nullable Int KType from typeOf whenever it is invoked.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReapplyPropInt2 : () -> KType { override fun invoke(): KType = typeOf<Int>() }
