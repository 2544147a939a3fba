/*
 * Supplies the reflected KType of BeatPulseView, built with typeOf on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatPulseViewType : () -> KType { override fun invoke(): KType = typeOf<BeatPulseView>() }
