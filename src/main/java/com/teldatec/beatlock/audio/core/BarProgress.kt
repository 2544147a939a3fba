package com.teldatec.beatlock.audio.core

/** A bar progress pair: the current bar and the bar count. */
data class BarProgress(val bar: Int, val bars: Int)
