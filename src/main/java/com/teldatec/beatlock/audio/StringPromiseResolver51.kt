package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/*
StringPromiseResolver51 takes the Promise handed in from JavaScript as a String value.
The arguments are not used.
*/
private class StringPromiseResolver51 : (Array<Any?>, Promise) -> Unit {
	/**
	 * Only the cast runs; its result is discarded and args is never read.
	 */
	override fun invoke(args: Array<Any?>, promise: Promise) {
		(promise as Any) as String
	}
}
