package com.teldatec.beatlock.audio.core

/** A displayed beat's position and when it's audible. */
data class ScheduledBeat(
    val tickIndex: Int,
    val beatIndex: Int,
    val beatInBar: Int,
    val accent: Int,
    val isCountIn: Boolean,
    val muted: Boolean,
    val tempoBpm: Double,
    val pulseMs: Double,
    val audibleHostMs: Double,
    val runSerial: Int,
)
