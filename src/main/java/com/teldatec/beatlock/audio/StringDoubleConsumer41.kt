package com.teldatec.beatlock.audio

/*
StringDoubleConsumer41 is the argument value holder for a String and a Double argument.
It reads a String and a Double argument value from JavaScript.
*/
private class StringDoubleConsumer41 : (Array<Any?>) -> Unit {
	override fun invoke(args: Array<Any?>) {
		// The array needs at least two elements; args[1] accepts any Number, so Int 3 becomes 3.0.
		args[0] as String
		(args[1] as Number).toDouble()
	}
}
