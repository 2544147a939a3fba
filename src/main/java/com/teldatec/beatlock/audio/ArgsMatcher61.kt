package com.teldatec.beatlock.audio

/*
ArgsMatcher61 reads three String arguments and an optional Double argument from JavaScript.
It always returns false.
*/
private class ArgsMatcher61 : (Array<Any?>) -> Boolean {
	override fun invoke(args: Array<Any?>): Boolean {
	// The array needs four elements; only args[0] and args[3] may be null.
	args[0] as String?
	args[1] as String
	args[2] as String
	// Here the cast is to Double?, not Number, so a boxed Int throws ClassCastException.
	args[3] as Double?
		return false
	}
}
