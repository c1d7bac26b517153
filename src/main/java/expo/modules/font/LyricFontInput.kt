/*
 * Request record giving a staged font's declared byte size, SHA-256 hex and MIME type.
 */
package expo.modules.font

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class LyricFontInput : Record {
  @Field var bytes: Int = 0
  @Field var sha256: String = ""
  @Field var mime: String = ""
}
