/*
 * Casts the first argument to String and keeps no result or state.
 */
package com.teldatec.beatlock.audio

class StringArgsHandler : (Array<Any?>) -> Unit {
  override fun invoke(input: Array<Any?>) {
    // Throws if the array is empty or the first element is null or not String.
    val first = input[0] as String
  }
}
