/*
 * Function object over an argument array and a promise: checks that the first value is a Boolean
 * and resolves the promise with null.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

class PromiseBooleanCheck : (Array<Any?>, Promise) -> Unit {
  override fun invoke(values: Array<Any?>, promise: Promise) {
    values[0] as Boolean
    promise.resolve(null)
  }
}
