package com.teldatec.beatlock.audio

import expo.modules.kotlin.exception.CodedException

/** Thrown for a feature that is not available on Android. */
internal class UnsupportedOnAndroidException(feature: String) :
  CodedException("ERR_UNSUPPORTED_ON_ANDROID", "$feature is not available on Android yet", null)
