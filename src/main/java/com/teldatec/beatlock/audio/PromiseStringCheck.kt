/*
 * Function object over an argument array and a promise; the array is never read.
 */
package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

class PromiseStringCheck : (Array<Any?>, Promise) -> Unit {
  override fun invoke(values: Array<Any?>, promise: Promise) {
    promise as String
  }
}
