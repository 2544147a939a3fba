/*
 * Casts the first argument to String and discards it, so an empty array or a null or non-string
 * first value throws.
 */
package com.teldatec.beatlock.audio

class FirstStringArgumentReader : (Array<Any?>) -> Unit {
  override fun invoke(values: Array<Any?>) {
    values[0] as String
  }
}
