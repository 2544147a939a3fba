/*
 * Stand-in for expo-modules-core's Record and Field: a class whose @Field properties are filled
 * from a JavaScript object, by name; keys the object lacks keep the property's default.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
