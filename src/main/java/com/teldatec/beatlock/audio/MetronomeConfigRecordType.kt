/*
 * Singleton function object whose every call returns the reflected KType of MetronomeConfigRecord.
 */
package com.teldatec.beatlock.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MetronomeConfigRecordType : () -> KType {
  override fun invoke(): KType = typeOf<MetronomeConfigRecord>()
}
