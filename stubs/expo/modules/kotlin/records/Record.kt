// Stand-in for Expo modules core's records: a Record is a class that crosses to JavaScript as an
// object, and each of its @Field properties as a key of that object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY)
annotation class Field
