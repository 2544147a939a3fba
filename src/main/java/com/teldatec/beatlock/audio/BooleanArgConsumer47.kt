package com.teldatec.beatlock.audio

/*
BooleanArgConsumer47 is the argument value holder for a Boolean argument.
It reads a Boolean argument value from JavaScript.
*/
private class BooleanArgConsumer47 : (Array<Any?>) -> Unit {
	override fun invoke(args: Array<Any?>) {
		// A null or non-Boolean args[0] throws instead of being converted.
		args[0] as Boolean
	}
}
