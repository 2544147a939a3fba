package com.teldatec.beatlock.audio

/*
DoubleArgConsumer44 is the argument value holder for a Double argument.
It reads a Double argument value from JavaScript.
*/
private class DoubleArgConsumer44 : (Array<Any?>) -> Unit {
	/**
	 * Casting to Number accepts Int or Long too, e.g. 120 becomes 120.0; null throws.
	 */
	override fun invoke(args: Array<Any?>) {
		(args[0] as Number).toDouble()
	}
}
