/*
 * Casts the first argument to Boolean and keeps no result or state.
 */
package com.teldatec.beatlock.audio

class BooleanArgsHandler1 : (Array<Any?>) -> Unit {
  override fun invoke(input: Array<Any?>) {
    // Throws if the array is empty or the first element is null or not Boolean.
    val first = input[0] as Boolean
  }
}
