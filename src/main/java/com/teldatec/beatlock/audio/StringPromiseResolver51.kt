package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/*
StringPromiseResolver51 takes the first argument handed in from JavaScript as a String value,
then resolves the promise with null.
*/
private class StringPromiseResolver51 : (Array<Any?>, Promise) -> Unit {
	/**
	 * The cast's result is discarded.
	 */
	override fun invoke(args: Array<Any?>, promise: Promise) {
		args[0] as String
		promise.resolve(null)
	}
}
