package com.teldatec.beatlock.audio

/*
StringArgChecker64 reads a String argument value from JavaScript.
It always returns false.
*/
private class StringArgChecker64 : (Array<Any?>) -> Boolean {
	override fun invoke(args: Array<Any?>): Boolean {
		args[0] as String
		// Reached only when the cast succeeds; a null or non-String argument throws first.
		return false
	}
}
