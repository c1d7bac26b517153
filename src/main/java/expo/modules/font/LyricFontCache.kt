/*
 * Verifies font files that a caller has staged, checking each against a declared SHA-256, size and
 * MIME type, then copies it into a per-process backing directory and registers it with React
 * Native's font manager. Call prepare first: it creates the directories, sweeps out leftovers from
 * other process IDs and returns the staging URI. Both synchronized methods share the cached
 * directory, the registration map and the retained totals.
 */
package expo.modules.font

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import com.facebook.react.common.assets.ReactFontManager
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

object LyricFontCache {
  /**
   * Per-font limit of 2 MiB; load also caps all retained fonts at four times this.
   */
  private const val MAX_BYTES = 2 * 1024 * 1024
  /**
   * Random per process, so the startup sweep never deletes this process's own directory.
   */
  private val processID = UUID.randomUUID().toString()
  private val registrations = linkedMapOf<String, LyricFontRegistration>()
  /**
   * Cached after the first successful call, so the sweep runs only once per process.
   */
  private var directory: File? = null
  private var retainedCount = 0
  private var retainedBytes = 0

  private fun processDirectory(context: Context): File {
    directory?.let { return it }
    val parent = File(context.noBackupFilesDir.canonicalFile, "lyric-font-v1")
    val cacheParent = File(context.cacheDir.canonicalFile, "lyric-font-v1")
    val deletableLocations = listOf(parent, cacheParent)
    // Only UUID-shaped entries are swept; other names in these folders are left alone.
    val deletablePattern = Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
    for (location in deletableLocations) {
      if (!location.isDirectory && !location.mkdirs()) throw LyricFontLoadException()
      location.listFiles()?.forEach {
        if (it.name != processID && deletablePattern.matches(it.name) && !it.deleteRecursively())
          throw LyricFontLoadException()
      }
    }
    val process = File(parent, processID)
    val backing = File(process, "backing")
    if (!backing.isDirectory && !backing.mkdirs()) throw LyricFontLoadException()
    directory = process
    return process
  }

  private fun stagingDirectory(context: Context): File {
    // Callers place files here named "<sha256>.<ttf|otf>" before calling load.
    val staging = File(context.cacheDir.canonicalFile, "lyric-font-v1/$processID/staging")
    if (!staging.isDirectory && !staging.mkdirs()) throw LyricFontLoadException()
    return staging
  }

  @Synchronized
  fun prepare(context: Context): Map<String, Any> = try {
    processDirectory(context)
    mapOf("version" to 1, "stagingDirectory" to Uri.fromFile(stagingDirectory(context)).toString() + "/")
  } catch (error: CodedException) {
    throw error
  } catch (_: Exception) {
    throw LyricFontLoadException()
  }

  @Synchronized
  fun load(context: Context, request: LyricFontInput): LyricFontRegistration {
    try {
      if (!Regex("[a-f0-9]{64}").matches(request.sha256)) throw LyricFontLoadException()
      if (request.bytes !in 1..MAX_BYTES || request.mime !in listOf("font/ttf", "font/otf"))
        throw LyricFontLoadException()
      // A repeated hash returns the earlier registration, but a different size or MIME type is a
      // conflict.
      registrations[request.sha256]?.let {
        if (it.bytes != request.bytes || it.mime != request.mime) throw LyricFontConflictException()
        return it
      }
      // Example: three 2 MiB fonts hold 6 MiB, a fourth of 2 MiB reaches exactly 8 MiB and passes,
      // and a fifth fails on count.
      if (retainedCount >= 4 || retainedBytes + request.bytes > 4 * MAX_BYTES) {
        throw LyricFontCapacityException()
      }
      val process = processDirectory(context)
      val extension = if (request.mime == "font/ttf") "ttf" else "otf"
      val filename = "${request.sha256}.$extension"
      val source = File(stagingDirectory(context), filename)
      // A canonical path that differs from the absolute path means a link, which is rejected like
      // a size mismatch.
      if (
        !source.isFile ||
          source.canonicalFile != source.absoluteFile ||
          source.length() != request.bytes.toLong()
      ) {
        throw LyricFontLoadException()
      }
      // One spare byte reveals a file that grew past the declared size.
      val bytes = ByteArray(request.bytes + 1)
      val count =
        FileInputStream(source).use { input ->
          var total = 0
          while (total < bytes.size) {
            val read = input.read(bytes, total, bytes.size - total)
            if (read < 0) break
            total += read
          }
          total
        }
      val content = bytes.copyOf(request.bytes)
      // Lowercase hex, the same form the pattern check above requires.
      val digest = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
      if (count != request.bytes || digest != request.sha256) throw LyricFontLoadException()
      val family = "lf-${request.sha256}"
      val manager = ReactFontManager.getInstance()
      if (family in manager.customFontFamilies) throw LyricFontConflictException()
      val target = File(File(process, "backing"), filename)
      if (target.exists()) throw LyricFontLoadException()
      // Totals rise before writing and fall back only if the target is gone, so an undeletable
      // file still counts against the budget.
      retainedCount += 1
      retainedBytes += request.bytes
      val typeface =
        try {
          if (!target.createNewFile()) throw LyricFontLoadException()
          FileOutputStream(target).use { it.write(content) }
          Typeface.createFromFile(target).also { manager.addCustomFont(family, it) }
        } catch (error: Throwable) {
          if (!target.exists() || target.delete()) {
            retainedCount -= 1
            retainedBytes -= request.bytes
          }
          throw error
        }
      val registration =
        LyricFontRegistration(request.sha256, request.bytes, request.mime, target, typeface)
      registrations[request.sha256] = registration
      return registration
    } catch (error: CodedException) {
      throw error
    } catch (_: Exception) {
      throw LyricFontLoadException()
    }
  }
}
