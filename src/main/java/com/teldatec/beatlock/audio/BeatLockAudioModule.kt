/*
 * Builds map payloads that describe latency calibration for an audio route. calibrationListPayload
 * touches the route in core.calibrations, lists every stored row with null names, kinds and times
 * replaced by "" or 0.0, and nests the current route's payload from calibrationPayload. It also
 * holds a promise rejection helper and an emulator check based on build properties. The
 * definition exposes the engine, calibration, listening and the three views to JavaScript, each
 * body one call into BeatLockAudioCore.
 */
package com.teldatec.beatlock.audio

import android.Manifest
import android.os.Build
import com.teldatec.beatlock.audio.core.PlayRules
import com.teldatec.beatlock.audio.core.ResolvedCalibration
import com.teldatec.beatlock.audio.core.RouteCalibration
import com.teldatec.beatlock.audio.core.VoiceGains
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BeatLockAudioModule : Module() {

  /** The process's audio core, built on first use from the React context. */
  val core: BeatLockAudioCore
    get() = BeatLockAudioCore.get(appContext.reactContext ?: throw Exceptions.ReactContextLost())

  private val engine: MetronomeEngine
    get() = core.engine

  override fun definition() = ModuleDefinition {
    Name("BeatLockAudio")

    Events("onTick", "onTransportState", "onEngineError", "onRouteChanged", "onListenStatus")

    // The engine, listen controller and route monitor report through the module's events.
    OnCreate {
      val module = this@BeatLockAudioModule
      engine.onTickRendered = TickEventMapper(module)
      engine.onTransportStateChanged = TransportStateMapper(module)
      engine.onEngineError = EngineErrorMapper(module)
      core.listen.onStatus = ListenStatusEventHandler(module)
      core.listen.onFailure = EngineErrorEventHandler(module)
      core.routes.onRouteChanged = RouteChangedMapper(module)
    }

    // ---- Transport ----
    AsyncFunction("prepare") { engine.prepare() }
    AsyncFunction("setConfig") { config: MetronomeConfigRecord ->
      engine.setConfig(config.toEngineConfig(), config.source.ifEmpty { "setConfig" })
    }
    AsyncFunction("setPlayRules") { countInBars: Int, stopKind: String, stopValue: Double ->
      engine.setPlayRules(PlayRules.fromWire(countInBars, stopKind, stopValue))
    }
    AsyncFunction("setVoiceGains") { accent: Double, normal: Double, sub: Double ->
      engine.setVoiceGains(VoiceGains(accent, normal, sub))
    }
    AsyncFunction("play") { engine.startUserPlay() }
    AsyncFunction("stop") { engine.stop() }
    AsyncFunction("toggle") { engine.toggle() }
    AsyncFunction("isRunning") { engine.isTransportRunning }
    AsyncFunction("previewBar") { engine.previewBar() }
    AsyncFunction("previewSound") { soundId: String -> engine.previewSound(soundId) }
    AsyncFunction("nudgePhase") { deltaMs: Double -> engine.nudgePhase(deltaMs) }
    AsyncFunction("shiftDownbeat") { beats: Int -> engine.shiftDownbeat(beats) }
    AsyncFunction("markDownbeatNow") { engine.markDownbeatNow() }
    AsyncFunction("setInBackground") { background: Boolean -> engine.setInBackground(background) }
    AsyncFunction("teardown") { engine.teardown() }
    AsyncFunction("getDiagnostics") {
      val route = core.routes.currentRoute()
      engine.diagnostics("${route.name} (${route.kind})") + ("isEmulator" to isEmulator())
    }

    // ---- Settings ----
    AsyncFunction("getPressAnchorEnabled") { core.pressAnchorEnabled }
    AsyncFunction("setPressAnchorEnabled") { enabled: Boolean -> core.pressAnchorEnabled = enabled }
    AsyncFunction("getBeatFlashDisplayLeadMs") { core.beatFlashDisplayLeadMs }
    AsyncFunction("setBeatFlashDisplayLeadMs") { ms: Double -> core.setBeatFlashDisplayLeadMs(ms) }

    // ---- Calibration ----
    AsyncFunction("getRoute") { core.routes.currentRoute().payload() }
    AsyncFunction("getCalibration") { calibrationPayload(core.routes.currentRoute()) }
    AsyncFunction("listCalibrations") { calibrationListPayload(core.routes.currentRoute()) }
    AsyncFunction("nudgeCalibration") { deltaMs: Double ->
      val route = core.routes.currentRoute()
      calibrationPayload(route, core.calibrations.nudge(deltaMs, route))
    }
    AsyncFunction("clearCalibration") { core.calibrations.clear(core.routes.currentRoute()) }
    AsyncFunction("nudgeStoredCalibration") { uid: String, deltaMs: Double ->
      core.calibrations.nudgeStored(deltaMs, uid)
    }
    AsyncFunction("removeStoredCalibration") { uid: String -> core.calibrations.remove(uid) }
    // The measurement blocks for seconds, so it runs on its own thread and settles the promise.
    AsyncFunction("calibrateLatency") { promise: Promise ->
      Thread(CalibrationRunnable(this@BeatLockAudioModule, core.routes.currentRoute(), promise), "BeatLockCalibrate").start()
    }

    // ---- Listening ----
    AsyncFunction("startListening") { follow: Boolean -> core.listen.start(follow) }
    AsyncFunction("stopListening") { core.listen.stop() }
    AsyncFunction("isListening") { core.listen.listening }
    AsyncFunction("requestMicrophonePermission") { promise: Promise ->
      checkNotNull(appContext.permissions).askForPermissions(RecordAudioPermissionResolver(promise), Manifest.permission.RECORD_AUDIO)
    }
    AsyncFunction("hasMicrophonePermission") { promise: Promise ->
      checkNotNull(appContext.permissions).getPermissions(RecordAudioPermissionCheckResolver(promise), Manifest.permission.RECORD_AUDIO)
    }

    // ---- Views ----
    View(BeatFlashView::class) {
      Prop("level", BeatFlashLevelSetter)
      Prop("placement", BeatFlashPlacementSetter)
      Prop("beatColor", BeatFlashBeatColorSetter)
      Prop("downbeatColor", BeatFlashDownbeatColorSetter)
      Prop("previewToken", BeatFlashPreviewTokenSetter)
    }
    View(BeatPulseView::class) {
      Prop("mode", BeatPulseModeSetter)
      Prop("slot", BeatPulseSlotSetter)
      OnViewDidUpdateProps(BeatPulseReapplyOnUpdate())
    }
    View(NativeTransportView::class) {
      Events("onTransportTouch")
    }
  }

  // Falls back to the calibration resolved for the route when none is given.
  private fun calibrationPayload(
    route: RouteSnapshot,
    resolved: ResolvedCalibration? = null,
  ): Map<String, Any?> {
    // A caller already holding a resolved row can pass it to skip a second resolve call.
    val row = resolved ?: core.calibrations.resolve(route)
    return mapOf(
      "offsetMs" to row.offsetMs,
      "source" to row.source.wire,
      "routeUid" to row.routeUid,
      "routeName" to row.routeName,
      "routeKind" to row.routeKind,
      "canAutoCalibrate" to RouteCalibration.supportsClosedLoop(row.routeKind),
    )
  }

  private fun calibrationListPayload(route: RouteSnapshot): Map<String, Any?> {
    // This runs before allStored is read, so the stored list is fetched only after the route has
    // been touched.
    core.calibrations.touch(route)
    val stored = core.calibrations
      .allStored()
      .map { row ->
        mapOf(
          "uid" to row.uid,
          "name" to (row.name ?: ""),
          "kind" to (row.kind ?: ""),
          "offsetMs" to row.offsetMs,
          "source" to row.source.wire,
          "lastSeenMs" to (row.lastSeenMs ?: 0.0),
        )
      }
    return mapOf(
      "current" to calibrationPayload(route),
      "stored" to stored,
    )
  }

  private fun Promise.unsupported(feature: String) {
    reject(UnsupportedOnAndroidException(feature))
  }

  private fun isEmulator(): Boolean {
    // True as soon as any one of the five build-string checks matches.
    return (
      Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.contains("emulator") ||
        Build.HARDWARE.contains("ranchu") ||
        Build.HARDWARE.contains("goldfish") ||
        Build.PRODUCT.contains("sdk")
      )
  }
}
