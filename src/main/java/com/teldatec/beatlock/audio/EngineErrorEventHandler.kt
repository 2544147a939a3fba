/*
 * Reports engine errors as onEngineError events, with EngineFailure.from reducing the context and
 * throwable to the four fields that are sent.
 */
package com.teldatec.beatlock.audio

internal class EngineErrorEventHandler(private val module: BeatLockAudioModule) : (String, Throwable) -> Unit {
  override fun invoke(context: String, error: Throwable) {
    val failure = EngineFailure.from(context, error)
    module.sendEvent("onEngineError",
      mapOf(
        "context" to failure.context, "domain" to failure.domain,
        "code" to failure.code, "message" to failure.message,
      ),
    )
  }
}
