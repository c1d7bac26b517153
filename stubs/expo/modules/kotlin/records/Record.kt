// Stand-in for Expo modules core's Record, the marker of a type that JS hands in as an object.
package expo.modules.kotlin.records

interface Record
