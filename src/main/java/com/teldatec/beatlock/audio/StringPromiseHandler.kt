package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/**
 * Handler shape that takes an argument array plus a promise: checks that the first argument is
 * a String and resolves the promise with null.
 */
class StringPromiseHandler : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val first = args[0] as String
    promise.resolve(null)
  }
}
