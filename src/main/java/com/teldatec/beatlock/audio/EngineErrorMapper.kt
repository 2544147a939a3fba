/*
 * Sends each engine failure to the module as an onEngineError event, copying the failure's
 * context, domain, code and message into the event map.
 */
package com.teldatec.beatlock.audio

internal class EngineErrorMapper(
  private val module: BeatLockAudioModule
) : (EngineFailure) -> Unit {
  override fun invoke(failure: EngineFailure) {
    module.sendEvent(
      "onEngineError",
      mapOf(
        "context" to failure.context,
        "domain" to failure.domain,
        "code" to failure.code,
        "message" to failure.message
      )
    )
  }
}
