/*
 * Forwards both JS calls to LyricFontCache with the host's context, which is reread on every call
 * and fails as LyricFontLoadException once the host has none; load hands JS only the
 * registration's proof.
 */
package expo.modules.font

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS reaches [LyricFontCache] through this module: prepare stages, load registers and hands back
 * the proof.
 */
class LyricFontModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw LyricFontLoadException()

  override fun definition() = ModuleDefinition {
    Name("ExpoLyricFont")

    AsyncFunction("prepare") { LyricFontCache.prepare(context) }

    AsyncFunction("load") { input: LyricFontInput -> LyricFontCache.load(context, input).proof }
  }
}
