/*
 * Zero-argument function object returning the reflected KType for MetronomeConfigRecord.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MetronomeConfigRecordType2 : () -> KType {
  override fun invoke(): KType = typeOf<MetronomeConfigRecord>()
}
