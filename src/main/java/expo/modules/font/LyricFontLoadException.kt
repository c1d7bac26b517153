/*
 * General error raised when a font fails checks, copying or registration.
 */
package expo.modules.font

import expo.modules.kotlin.exception.CodedException

class LyricFontLoadException : CodedException("The lyric font could not be verified or registered.")
