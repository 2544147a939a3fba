package com.teldatec.beatlock.audio

/*
StringArgConsumer53 is the argument value holder for a String argument.
It reads a String argument value from JavaScript.
*/
private class StringArgConsumer53 : (Array<Any?>) -> Unit {
	override fun invoke(args: Array<Any?>) {
		// No conversion happens: a number or null in args[0] makes the cast throw.
		args[0] as String
	}
}
