package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/*
BooleanPromiseResolver36 takes the first argument handed in from JavaScript as a Boolean value,
then resolves the promise with null.
*/
private class BooleanPromiseResolver36 : (Array<Any?>, Promise) -> Unit {
	/**
	 * The cast's result is discarded.
	 */
	override fun invoke(args: Array<Any?>, promise: Promise) {
		args[0] as Boolean
		promise.resolve(null)
	}
}
