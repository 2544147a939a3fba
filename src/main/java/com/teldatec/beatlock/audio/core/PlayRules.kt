package com.teldatec.beatlock.audio.core

/** User-armed play rules: count-in bars and stop rule. */
data class PlayRules(val countInBars: Int, val stopRule: StopRule) {
    companion object {
        val NONE = PlayRules(countInBars = 0, stopRule = StopRule.None)

        /** Decode wire values; unknown kinds or out-of-range values mean no rule. */
        fun fromWire(countInBars: Int, stopKind: String, stopValue: Double): PlayRules {
            val rule = when {
                // Values below 1 are rejected before rounding, e.g. 2.6 becomes 3. NaN fails both
                // tests and means no rule.
                stopKind == "bars" && stopValue >= 1 -> StopRule.AfterBars(Math.round(stopValue).toInt())
                stopKind == "seconds" && stopValue > 0 -> StopRule.AfterSeconds(stopValue)
                else -> StopRule.None
            }
            // A negative count-in is treated as none.
            return PlayRules(maxOf(0, countInBars), rule)
        }
    }
}
