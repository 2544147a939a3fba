/*
 * Stand-in for expo-modules-core's module definition DSL (Expo cannot run here; see README). The
 * builder keeps each named function, event, lifecycle hook and view; the host calls a function by
 * name with JS-like arguments, which are converted to the declared types (see [ArgumentConverter]).
 * Every call runs on the caller's thread and settles the given Promise.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Each builder call records one entry, build() gathers them into a ModuleDefinitionData, and
 * FunctionDefinition.call later settles its Promise exactly once: argument errors reject before
 * the body runs, and a Unit result resolves as null.
 */
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val views: Map<String, ViewDefinition<*>>,
)

/** A named function; a last parameter of type Promise makes the body settle the promise itself. */
class FunctionDefinition(val name: String, private val types: List<KType>, private val body: (Array<Any?>) -> Any?) {
  fun call(args: List<Any?>, promise: Promise) {
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    val declared = if (takesPromise) types.dropLast(1) else types
    val values = try {
      if (args.size > declared.size) {
        throw CodedException("ERR_ARGUMENTS", "$name takes ${declared.size} arguments, got ${args.size}", null)
      }
      declared.mapIndexed { i, type -> ArgumentConverter.convert(args.getOrNull(i), type) }
    } catch (e: CodedException) {
      promise.reject(e)
      return
    }
    try {
      if (takesPromise) body((values + promise).toTypedArray())
      else promise.resolve(body(values.toTypedArray()).takeUnless { it == Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
    }
  }
}

class ViewDefinition<T : View>(
  private val viewClass: KClass<T>,
  val events: List<String>,
  private val props: Map<String, Pair<KType, (T, Any?) -> Unit>>,
  private val onUpdate: ((T) -> Unit)?,
) {
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Sets each known prop, converted to its declared type, then runs OnViewDidUpdateProps. */
  fun setProps(view: View, values: Map<String, Any?>) {
    val typed = viewClass.java.cast(view)
    for ((name, value) in values) {
      val (type, setter) = props[name] ?: continue
      setter(typed, ArgumentConverter.convert(value, type))
    }
    onUpdate?.invoke(typed)
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  @PublishedApi internal val functions = LinkedHashMap<String, FunctionDefinition>()
  private val events = ArrayList<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val views = LinkedHashMap<String, ViewDefinition<*>>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views[viewClass.java.simpleName] = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  @PublishedApi internal fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, types, body)
  }

  /**
   * Function and AsyncFunction register the same way here, so a synchronous Function also answers
   * through a Promise, unlike Expo, where a Function returns its value to JavaScript directly.
   */
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, emptyList()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun build() = ModuleDefinitionData(name, functions, events, onCreate, onDestroy, views)
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private val events = ArrayList<String>()
  @PublishedApi internal val props = LinkedHashMap<String, Pair<KType, (T, Any?) -> Unit>>()
  private var onUpdate: ((T) -> Unit)? = null

  fun Events(vararg names: String) { events += names }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = typeOf<P>() to { view, value -> body(view, value as P) }
  }

  fun OnViewDidUpdateProps(body: (T) -> Unit) { onUpdate = body }

  fun build() = ViewDefinition(viewClass, events, props, onUpdate)
}
