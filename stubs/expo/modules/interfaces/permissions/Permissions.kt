/*
 * Stand-in for expo-modules-interfaces' permission types. The host's Permissions answers from
 * Android's own permission state (see AppContext).
 */
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(permissionsMap: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
