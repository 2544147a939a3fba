/*
 * Resolves a permission request promise with a three-state string for microphone access, read from
 * the RECORD_AUDIO entry of the response map.
 */
package com.teldatec.beatlock.audio

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise

internal class RecordAudioPermissionResolver(private val promise: Promise) : PermissionsResponseListener {
  override fun onResult(permissionsMap: Map<String, PermissionsResponse>) {
    val response = permissionsMap[Manifest.permission.RECORD_AUDIO]
    promise.resolve(
      when {
        response?.status == PermissionsStatus.GRANTED -> "granted"
        // A refusal that can still be asked again, or a missing entry, resolves as undetermined.
        response != null && !response.canAskAgain -> "denied"
        else -> "undetermined"
      },
    )
  }
}
