/*
 * Stand-in for expo-modules-core's Exceptions: the coded errors that this code throws.
 */
package expo.modules.kotlin.exception

object Exceptions {
  /** The React context is gone, so nothing that needs a Context can run. */
  class ReactContextLost : CodedException("ERR_CONTEXT_LOST", "The react context has been lost", null)
}
