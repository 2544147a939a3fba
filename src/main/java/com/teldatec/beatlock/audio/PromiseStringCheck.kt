/*
 * Function object over an argument array and a promise: checks that the first value is a String
 * and resolves the promise with null.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

class PromiseStringCheck : (Array<Any?>, Promise) -> Unit {
  override fun invoke(values: Array<Any?>, promise: Promise) {
    values[0] as String
    promise.resolve(null)
  }
}
