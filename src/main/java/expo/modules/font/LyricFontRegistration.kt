/*
 * Result of a successful load, holding the verified metadata, backing file and typeface, with the
 * family name and a proof map both built from the hash.
 */
package expo.modules.font

import android.graphics.Typeface
import java.io.File

data class LyricFontRegistration(
  val sha256: String,
  val bytes: Int,
  val mime: String,
  val backing: File,
  val typeface: Typeface,
) {
  val family: String
    get() = "lf-$sha256"

  val proof: Map<String, Any>
    get() = mapOf("version" to 1, "sha256" to sha256, "bytes" to bytes, "family" to family)
}
