/*
 * Stand-in for expo-modules-core's view event delegate: `val onX by MapEventDispatcher()` sends
 * event "onX" with a map body through the view's AppContext.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  private var view: ExpoView? = null
  private var name = ""

  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): MapEventDispatcher {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(body: Map<String, Any?>) {
    view?.appContext?.emit(name, body)
  }
}
