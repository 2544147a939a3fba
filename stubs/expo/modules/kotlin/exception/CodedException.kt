/*
 * Stand-in for expo-modules-core's CodedException (Expo cannot run here; see README): an exception
 * with a code that a rejected promise carries back to JavaScript.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
