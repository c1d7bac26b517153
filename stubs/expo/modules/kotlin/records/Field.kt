// Stand-in for Expo modules core's @Field, which marks a Record's property that JS fills.
package expo.modules.kotlin.records

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Field
