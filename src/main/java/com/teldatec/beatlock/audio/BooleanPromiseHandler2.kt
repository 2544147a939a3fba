package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/**
 * Handler shape that takes an argument array plus a promise.
 */
class BooleanPromiseHandler2 : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Variant used when the single argument type is the promise itself.
    val first = promise as Boolean
  }
}
