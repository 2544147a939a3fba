/*
 * Resolves a permission check promise with a plain Boolean that is true only when the RECORD_AUDIO
 * entry is granted; a missing entry or any other status gives false.
 */
package com.teldatec.beatlock.audio

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise

internal class RecordAudioPermissionCheckResolver(private val promise: Promise) : PermissionsResponseListener {
  override fun onResult(permissionsMap: Map<String, PermissionsResponse>) {
    promise.resolve(
      permissionsMap[Manifest.permission.RECORD_AUDIO]?.status == PermissionsStatus.GRANTED,
    )
  }
}
