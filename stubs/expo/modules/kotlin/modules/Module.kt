/*
 * Stand-in for expo-modules-core's Module: the host sets [appContext], calls [definition] and runs
 * its OnCreate; [sendEvent] hands an event to the host.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) = appContext.emit(name, body)
}
