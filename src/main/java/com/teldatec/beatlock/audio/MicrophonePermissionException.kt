package com.teldatec.beatlock.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown when the microphone permission has not been granted.
 */
class MicrophonePermissionException :
  CodedException("ERR_MICROPHONE_PERMISSION", "Microphone permission is not granted", null)
