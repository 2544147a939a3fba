package com.teldatec.beatlock.audio.core

import kotlin.math.max
import kotlin.math.min

/**
 * The one authoritative plan for a transport run:
 *  - how long the count-in is,
 *  - when beats become formal,
 *  - whether each beat is committed, and
 *  - when the timer ends the score.
 */
class TransportPlan(
    countInBeats: Int,
    rule: StopRule,
    carried: TimerElapsed = TimerElapsed.ZERO,
) {
    /**
     * A negative count-in is clamped, so a formal beat never exceeds its beatIndex.
     */
    val countInBeats: Int = max(0, countInBeats)

    var rule: StopRule = rule
        private set

    var carried: TimerElapsed = carried
        private set

    /**
     * **Formal beat** at which the rule's clock started; always on a bar line.
     */
    var ruleOriginFormalBeat: Int = 0
        private set

    /**
     * First formal beat past the end of the score, once the rule has fixed it.
     */
    var endFormalBeat: Int? = null
        private set

    /** Absolute deadline for `afterSeconds`, in output frames. */
    var deadlineSample: Double? = null
        private set

    /** Output frame at which the `afterSeconds` deadline was armed. */
    var deadlineArmSample: Double? = null
        private set

    /**
     * Commit this beat to the score?
     *
     * `afterBars` fixes the end of the score on the first beat head under the rule.
     * `afterSeconds` arms its deadline on the first beat head under the rule, and
     * once a beat head reaches the deadline, freezes the end onto the next **bar line**.
     *
     * Returns `false` to drop the beat.
     */
    fun admit(
        beatIndex: Int,
        isBeatHead: Boolean,
        sampleTime: Double,
        meterBeats: Int,
        sampleRate: Double,
    ): Boolean {
        val fb = formalBeat(beatIndex)
        // The rule is only evaluated until the end is fixed; after that the score stays frozen.
        if (isBeatHead && fb >= ruleOriginFormalBeat && endFormalBeat == null) {
            val mb = max(1, meterBeats)
            when (val r = rule) {
                is StopRule.None -> Unit
                // The remaining bars, at least one, from the rule's origin.
                is StopRule.AfterBars -> {
                    // With 8 bars, 3 carried and 4/4 from origin 0, the end is 0 + 5*4 = 20. If
                    // the carried bars already meet the rule, one bar is still played.
                    val remaining = max(1, r.bars - carried.bars)
                    endFormalBeat = ruleOriginFormalBeat + remaining * mb
                }
                is StopRule.AfterSeconds -> {
                    val deadline = deadlineSample
                    if (deadline != null) {
                        // Half a frame of slack lets a head that lands on the deadline frame count
                        // as having reached it.
                        if (sampleTime >= deadline - DEADLINE_TOLERANCE_SAMPLES) {
                            // Close the score at the first bar line at or after this beat.
                            // offset is never negative here, because fb >= ruleOriginFormalBeat,
                            // so the division rounds up. With origin 4, 4/4 and formal beat 9,
                            // offset = 5 and the end is 12. A head on a bar line ends the score
                            // there and is itself dropped.
                            val offset = fb - ruleOriginFormalBeat
                            endFormalBeat = ruleOriginFormalBeat +
                                ((offset + mb - 1) / mb) * mb
                        }
                    } else {
                        // Arm the deadline with the time still left on the rule.
                        deadlineArmSample = sampleTime
                        val remainSec = max(0.0, r.seconds - carried.seconds)
                        // If the carried seconds already cover the rule, the deadline equals this
                        // beat's time and freezes the score on the next head.
                        deadlineSample = sampleTime + remainSec * sampleRate
                    }
                }
            }
        }

        // Non-head beats are not evaluated but are still cut off by an end fixed earlier.
        return endFormalBeat?.let { fb < it } ?: true
    }

    /**
     * Does the committed score extend to `formalBeat`?
     */
    fun isBeforeEnd(formalBeat: Int): Boolean = endFormalBeat?.let { formalBeat < it } ?: true

    /**
     * Re-arm after a rule change. `deadlineArmSample`/`endFormalBeat` are
     * cleared so the *new* rule really starts from its own origin.
     */
    fun replaceRule(next: StopRule, pendingBeatIndex: Int, meterBeats: Int) {
        val mb = max(1, meterBeats)
        // A pending beat still in the count-in maps to formal beat 0.
        val pendingFormal = max(0, formalBeat(pendingBeatIndex))
        rule = next
        // Round the origin forward to the next bar line.
        ruleOriginFormalBeat = ((pendingFormal + mb - 1) / mb) * mb
        deadlineSample = null
        endFormalBeat = null
        carried = TimerElapsed.ZERO
        deadlineArmSample = null
    }

    /**
     * Served so far, in the rule's own unit; [TimerElapsed.ZERO] once the rule
     * has been met.
     *
     * Seconds only advance with the playhead.
     */
    fun elapsed(
        lastHeardBeatIndex: Int?,
        playheadSample: Double?,
        meterBeats: Int,
        sampleRate: Double,
    ): TimerElapsed {
        return when (val r = rule) {
            is StopRule.None -> TimerElapsed.ZERO
            is StopRule.AfterBars -> {
                if (lastHeardBeatIndex != null) {
                    // Beats heard since the origin, inclusive. Last formal beat 3 in 4/4 from
                    // origin 0 gives 4, one full bar.
                    val off = formalBeat(lastHeardBeatIndex) - ruleOriginFormalBeat + 1
                    if (off <= 0) return carried
                    val barCount = carried.bars + off / max(1, meterBeats)
                    // A bar that *reaches* the rule has been served.
                    if (barCount >= max(1, r.bars)) return TimerElapsed.ZERO
                    return TimerElapsed(barCount, 0.0)
                }
                carried
            }
            is StopRule.AfterSeconds -> {
                // A frozen score is a finished deadline.
                if (endFormalBeat != null) return TimerElapsed.ZERO

                val arm = deadlineArmSample
                // The sampleRate check avoids dividing by zero. Without an armed deadline the
                // carried time stands.
                if (arm != null && playheadSample != null && sampleRate > 0) {
                    val e = carried.seconds + max(0.0, playheadSample - arm) / sampleRate
                    if (e >= r.seconds) return TimerElapsed.ZERO
                    return TimerElapsed(0, e)
                }
                carried
            }
        }
    }

    /**
     * Beat position **within the formal score**: `beatIndex - countInBeats`.
     */
    fun formalBeat(beatIndex: Int): Int = beatIndex - countInBeats

    fun isCountIn(beatIndex: Int): Boolean = beatIndex < countInBeats

    /**
     * Progress through the formal bars of an `afterBars` rule.
     *
     * Returns `null` outside `afterBars` and before the rule's origin.
     */
    fun barProgress(beatIndex: Int, meterBeats: Int): BarProgress? {
        val r = rule as? StopRule.AfterBars ?: return null
        val fb = formalBeat(beatIndex)
        if (fb < ruleOriginFormalBeat) return null
        val total = max(1, r.bars)
        // The current bar counts as started, on top of the carried bars.
        val served = (fb - ruleOriginFormalBeat) / max(1, meterBeats) + 1 + carried.bars
        return BarProgress(min(served, total), total)
    }

    companion object {
        /**
         * Slack, in output frames, allowed when checking whether a beat head
         * has reached the `afterSeconds` deadline.
         */
        const val DEADLINE_TOLERANCE_SAMPLES = 0.5

        fun idle() = TransportPlan(countInBeats = 0, rule = StopRule.None)

        /** A count-in is always a whole number of bars. */
        fun countInBeats(bars: Int, meterBeats: Int): Int = max(0, bars) * max(1, meterBeats)

        /**
         * Canonical formal-beat to `beatInBar` mapping.
         *
         * `%` truncates toward zero, so the result is shifted back into
         * `0 until meterBeats` for negative formal beats.
         */
        fun beatInBar(formalBeat: Int, meterBeats: Int): Int {
            val mb = max(1, meterBeats)
            // Formal beat -1 in 4/4 gives (-1 + 4) % 4 = 3, the last beat of the previous bar.
            return ((formalBeat % mb) + mb) % mb
        }
    }
}
