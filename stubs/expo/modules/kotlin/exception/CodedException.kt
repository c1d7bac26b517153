// Stand-in for Expo modules core's CodedException, which the registry serves only as sources bound
// to its Gradle and JNI build: just the constructor that the project's exceptions call.
package expo.modules.kotlin.exception

/**
 * Keeps no code or cause, unlike Expo's CodedException, which also carries an error code.
 */
open class CodedException(message: String?) : Exception(message)
