/*
 * Supplies the reflected KType of BeatFlashView, built with typeOf on each call.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BeatFlashViewType : () -> KType { override fun invoke(): KType = typeOf<BeatFlashView>() }
