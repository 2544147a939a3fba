/*
 * Part of the Expo module API stand-in: converts JS-like values (numbers, strings, booleans, lists,
 * maps, null) to the Kotlin types that a function, prop or Record field declares. A value that does
 * not fit is an ERR_ARGUMENT_CAST CodedException.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.KType

internal object ArgumentConverter {
  fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw castError(value, type.toString())
    }
    val raw = (type.classifier as KClass<*>).javaObjectType
    val element = type.arguments.firstOrNull()?.type
    return convert(value, raw) { convert(it, element!!) }
  }

  /** Record fields, typed by Java reflection; a null keeps the field's default. */
  private fun convert(value: Any, type: Type): Any? = when (type) {
    is ParameterizedType -> convert(value, type.rawType as Class<*>) {
      convert(it ?: throw castError(null, type.typeName), type.actualTypeArguments[0])
    }
    else -> convert(value, (type as Class<*>).kotlin.javaObjectType) { it }
  }

  private fun convert(value: Any, raw: Class<*>, element: (Any?) -> Any?): Any? = when {
    raw == java.lang.Integer::class.java && value is Number -> value.toInt()
    raw == java.lang.Long::class.java && value is Number -> value.toLong()
    raw == java.lang.Double::class.java && value is Number -> value.toDouble()
    raw == java.lang.Float::class.java && value is Number -> value.toFloat()
    List::class.java.isAssignableFrom(raw) && value is List<*> -> value.map(element)
    Record::class.java.isAssignableFrom(raw) && value is Map<*, *> -> record(raw, value)
    raw.isInstance(value) -> value
    else -> throw castError(value, raw.simpleName)
  }

  private fun record(raw: Class<*>, map: Map<*, *>): Any {
    val record = raw.getDeclaredConstructor().newInstance()
    for (field in raw.declaredFields) {
      if (!field.isAnnotationPresent(Field::class.java)) continue
      val value = map[field.name] ?: continue
      field.isAccessible = true
      field.set(record, convert(value, field.genericType))
    }
    return record
  }

  private fun castError(value: Any?, type: String) =
    CodedException("ERR_ARGUMENT_CAST", "Cannot convert '$value' to $type", null)
}
