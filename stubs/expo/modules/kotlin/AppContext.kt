/*
 * Stand-in for expo-modules-core's AppContext (Expo cannot run here; see README). The host creates
 * it with the application context and, when it has one, the current activity. Events that modules
 * and views send go to the host's [eventListener]. [permissions] answers from Android's own
 * permission state, so whatever the platform (or Robolectric) has granted or denied decides.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  /** Receives every event by name with its body. */
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

  val permissions: Permissions? = reactContext?.let { SystemPermissions(it) }

  fun emit(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }

  /** No dialog can be shown here: a request is answered with the state the system already holds. */
  private class SystemPermissions(private val context: Context) : Permissions {
    override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
      responseListener.onResult(permissions.associateWith { response(it, PermissionsStatus.UNDETERMINED) })

    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
      responseListener.onResult(permissions.associateWith { response(it, PermissionsStatus.DENIED) })

    private fun response(permission: String, otherwise: PermissionsStatus): PermissionsResponse {
      val granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
      return PermissionsResponse(if (granted) PermissionsStatus.GRANTED else otherwise, otherwise == PermissionsStatus.UNDETERMINED)
    }
  }
}
