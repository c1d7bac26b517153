/*
 * Error raised when the retained font count or byte budget is full.
 */
package expo.modules.font

import expo.modules.kotlin.exception.CodedException

class LyricFontCapacityException : CodedException("The lyric font process budget is full.")
