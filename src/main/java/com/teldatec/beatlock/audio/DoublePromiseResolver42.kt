package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/*
DoublePromiseResolver42 takes the first argument handed in from JavaScript as a Double value,
then resolves the promise with null.
*/
private class DoublePromiseResolver42 : (Array<Any?>, Promise) -> Unit {
	override fun invoke(args: Array<Any?>, promise: Promise) {
		(args[0] as Double).toDouble()
		promise.resolve(null)
	}
}
