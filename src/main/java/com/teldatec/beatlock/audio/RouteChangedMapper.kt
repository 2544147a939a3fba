/*
 * Sends each route snapshot's payload map to the module as an onRouteChanged event.
 */
package com.teldatec.beatlock.audio

internal class RouteChangedMapper(
  private val module: BeatLockAudioModule
) : (RouteSnapshot) -> Unit {
  override fun invoke(route: RouteSnapshot) {
    module.sendEvent("onRouteChanged", route.payload())
  }
}
