/*
 * Error raised when a hash or family name is already taken differently.
 */
package expo.modules.font

import expo.modules.kotlin.exception.CodedException

class LyricFontConflictException : CodedException("The lyric font name is already in use.")
