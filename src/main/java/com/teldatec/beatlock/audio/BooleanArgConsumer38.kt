package com.teldatec.beatlock.audio

/*
BooleanArgConsumer38 is the argument value holder for a Boolean argument.
It reads a Boolean argument value from JavaScript.
*/
private class BooleanArgConsumer38 : (Array<Any?>) -> Unit {
	override fun invoke(args: Array<Any?>) {
		// A null args[0] throws NullPointerException, an empty array throws
		// ArrayIndexOutOfBoundsException.
		args[0] as Boolean
	}
}
