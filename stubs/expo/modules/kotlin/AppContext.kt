// Stand-in for Expo modules core's AppContext: what the host hands a module, here only its context.
package expo.modules.kotlin

import android.content.Context

/**
 * Keeps the context strongly; Expo's AppContext reads reactContext through a weak reference.
 */
class AppContext(val reactContext: Context?)
