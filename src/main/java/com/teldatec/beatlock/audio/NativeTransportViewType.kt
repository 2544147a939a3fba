/*
 * Supplies the reflected KType of NativeTransportView, built with typeOf on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NativeTransportViewType : () -> KType { override fun invoke(): KType = typeOf<NativeTransportView>() }
