package com.teldatec.beatlock.audio

import expo.modules.kotlin.Promise

/*
DoublePromiseResolver48 takes the Promise handed in from JavaScript as a Double value.
The arguments are not used.
*/
private class DoublePromiseResolver48 : (Array<Any?>, Promise) -> Unit {
	override fun invoke(args: Array<Any?>, promise: Promise) {
		((promise as Any) as Double).toDouble()
	}
}
