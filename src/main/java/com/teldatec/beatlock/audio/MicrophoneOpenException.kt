/*
 * Coded `ERR_MICROPHONE_OPEN` error carrying a detail of what failed.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.exception.CodedException

class MicrophoneOpenException(detail: String) :
  CodedException("ERR_MICROPHONE_OPEN", "Could not open the microphone: $detail", null)
