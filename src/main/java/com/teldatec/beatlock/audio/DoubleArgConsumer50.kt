package com.teldatec.beatlock.audio

/*
DoubleArgConsumer50 is the argument value holder for a Double argument.
It reads a Double argument value from JavaScript.
*/
private class DoubleArgConsumer50 : (Array<Any?>) -> Unit {
	/**
	 * Casting to Number accepts Int or Long too, e.g. 2 becomes 2.0; null throws.
	 */
	override fun invoke(args: Array<Any?>) {
		(args[0] as Number).toDouble()
	}
}
