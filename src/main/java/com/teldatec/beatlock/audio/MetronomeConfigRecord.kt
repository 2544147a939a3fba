/*
 * Holds metronome settings passed in as an Expo record, with defaults of 120 BPM, four beats,
 * subdivision 1, a first-beat accent of 2 and the "classic" sound. toEngineConfig() copies these
 * into an EngineConfig.
 */
package com.teldatec.beatlock.audio

import com.teldatec.beatlock.audio.core.EngineConfig
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class MetronomeConfigRecord : Record {
    @Field var bpm: Double = 120.0
    @Field var meterBeats: Int = 4
    @Field var subdivision: Int = 1
    @Field var accentPattern: List<Int> = listOf(2, 1, 1, 1)
    @Field var subAccents: List<Int> = emptyList()
    @Field var pulseUnits: Int = 4
    @Field var noteUnits: Int = 4
    @Field var swing: Double = 0.5
    @Field var groupStarts: List<Int> = emptyList()
    @Field var meterNumerator: Int = 4
    @Field var meterUnit: Int = 4
    @Field var grouping: List<Int> = listOf(4)
    @Field var polyOver: Int = 0
    @Field var polyUnder: Int = 0
    @Field var soundId: String = "classic"
    @Field var source: String = ""

    /**
     * Values pass through unchanged and without range checks; source is kept on the record but is
     * not copied into EngineConfig.
     */
    fun toEngineConfig(): EngineConfig = EngineConfig(
        bpm = bpm,
        meterBeats = meterBeats,
        subdivision = subdivision,
        accentPattern = accentPattern,
        subAccents = subAccents,
        pulseUnits = pulseUnits,
        noteUnits = noteUnits,
        swing = swing,
        groupStarts = groupStarts,
        meterNumerator = meterNumerator,
        meterUnit = meterUnit,
        grouping = grouping,
        polyOver = polyOver,
        polyUnder = polyUnder,
        soundId = soundId
    )
}
