// Stand-in for Expo modules core's Module: the host sets appContext, then reads definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /**
   * Publicly settable here; Expo's Module exposes appContext read-only and lets its host set it.
   */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
