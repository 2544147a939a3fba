/*
 * Casts the given view to BeatPulseView and calls reapply; any other view type throws
 * ClassCastException.
 */
package com.teldatec.beatlock.audio

import android.view.View

class BeatPulseReapplyOnUpdate : (View) -> Unit { override fun invoke(view: View) { (view as BeatPulseView).reapply() } }
