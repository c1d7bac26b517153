/*
 * Calls the Expo definition the way the host would, with Robolectric's application as context.
 * Each case stages bytes in the folder that prepare reports, named by their lowercase SHA-256 hex
 * with the MIME subtype as extension, then checks what load returns or throws and what
 * ReactFontManager holds. Refusals come in three types: LyricFontLoadException for bad input or a
 * staged file that doesn't match, LyricFontConflictException for a hash or family already in use,
 * and LyricFontCapacityException past the budget.
 */
package expo.modules.font

import android.graphics.Typeface
import com.facebook.react.common.assets.ReactFontManager
import expo.modules.kotlin.AppContext
import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * LyricFontCache and ReactFontManager live once per process, as they do in the app, so these tests
 * run in name order: prepare's cleanup first, and the full budget last.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LyricFontModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = LyricFontModule().apply { appContext = AppContext(app) }.definition()

  private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Calls prepare again each time; test d relies on a repeat prepare leaving files already staged
   * in the current folder alone.
   */
  private fun staging() = File(URI((module.call("prepare") as Map<*, *>)["stagingDirectory"] as String))

  /** Stages [bytes] as prepare asks and returns the input that describes them. */
  private fun stage(bytes: ByteArray, extension: String = "ttf") = LyricFontInput().apply {
    this.bytes = bytes.size
    sha256 = sha256(bytes)
    mime = "font/$extension"
    File(staging(), "$sha256.$extension").writeBytes(bytes)
  }

  private fun load(input: LyricFontInput) = module.call("load", input)

  @Test
  fun a_prepareMakesTheStagingFolderAndDeletesEarlierProcessFolders() {
    val old = "0f8fad5b-d9cb-469f-a165-70867728950e"
    val planted = listOf(app.noBackupFilesDir, app.cacheDir).flatMap { root ->
      listOf(File(root, "lyric-font-v1/$old"), File(root, "lyric-font-v1/keep-me")).onEach { it.mkdirs() }
    }
    assertEquals("ExpoLyricFont", module.name)
    val prepared = module.call("prepare") as Map<*, *>
    assertEquals(1, prepared["version"])
    val uri = prepared["stagingDirectory"] as String
    assertTrue(uri.startsWith("file:///") && uri.endsWith("/staging/"))
    assertTrue(File(URI(uri)).isDirectory)
    // In planted order: the UUID-shaped folder goes from both noBackupFilesDir and cacheDir, while
    // keep-me survives in both.
    assertEquals(listOf(false, true, false, true), planted.map { it.exists() })
  }

  @Test
  fun b_loadRegistersTheFamilyAndARepeatReturnsTheSameRegistration() {
    val input = stage("lyric font H".toByteArray())
    val proof = load(input) as Map<*, *>
    val family = "lf-${input.sha256}"
    assertEquals(mapOf("version" to 1, "sha256" to input.sha256, "bytes" to input.bytes, "family" to family), proof)
    assertTrue(family in ReactFontManager.getInstance().customFontFamilies)
    val registration = LyricFontCache.load(app, input)
    assertEquals("lyric font H", registration.backing.readText())
    // A repeat returns the identical object, not an equal copy, so the proof JS gets also stays
    // the same.
    assertSame(registration, LyricFontCache.load(app, input))
    assertEquals(proof, load(input))
  }

  @Test
  fun c_badInputIsRefused() {
    val good = stage("lyric font C".toByteArray())
    // Each change breaks one field: an uppercase hash, zero bytes, 2,097,153 bytes (one past 2
    // MiB) and a woff MIME type.
    val bad = listOf<LyricFontInput.() -> Unit>(
      { sha256 = sha256.uppercase() },
      { bytes = 0 },
      { bytes = 2 * 1024 * 1024 + 1 },
      { mime = "font/woff" },
    )
    for (change in bad) {
      // Starting from good's fields keeps every other value valid, so each refusal is due to the
      // one change.
      val input = LyricFontInput().apply { bytes = good.bytes; sha256 = good.sha256; mime = good.mime; change() }
      assertThrows(LyricFontLoadException::class.java) { load(input) }
    }
  }

  @Test
  fun d_aStagedFileOfAnotherSizeOrContentIsRefused() {
    val longer = stage("lyric font D".toByteArray())
    File(staging(), "${longer.sha256}.ttf").appendBytes(byteArrayOf(1))
    assertThrows(LyricFontLoadException::class.java) { load(longer) }

    val changed = stage("lyric font E".toByteArray())
    // F has E's length, so only the hash check can tell the staged bytes apart.
    File(staging(), "${changed.sha256}.ttf").writeBytes("lyric font F".toByteArray())
    assertThrows(LyricFontLoadException::class.java) { load(changed) }

    val missing = stage("lyric font G".toByteArray())
    File(staging(), "${missing.sha256}.ttf").delete()
    assertThrows(LyricFontLoadException::class.java) { load(missing) }
  }

  @Test
  fun e_aReusedHashOrATakenFamilyConflicts() {
    val loaded = stage("lyric font H".toByteArray())
    load(loaded)
    // Neither input is staged, yet both fail as conflicts with the registration already held under
    // that hash.
    val otherSize = LyricFontInput().apply { bytes = loaded.bytes + 1; sha256 = loaded.sha256; mime = "font/ttf" }
    val otherType = LyricFontInput().apply { bytes = loaded.bytes; sha256 = loaded.sha256; mime = "font/otf" }
    assertThrows(LyricFontConflictException::class.java) { load(otherSize) }
    assertThrows(LyricFontConflictException::class.java) { load(otherType) }

    val taken = stage("lyric font I".toByteArray(), "otf")
    // Registering the family name outside the cache is enough to make load conflict; the
    // registration stays in ReactFontManager for f.
    ReactFontManager.getInstance().addCustomFont("lf-${taken.sha256}", Typeface.DEFAULT)
    assertThrows(LyricFontConflictException::class.java) { load(taken) }
  }

  @Test
  fun f_aFifthFontExceedsTheBudget() {
    // H repeats b's font, so the cache holds four after J, K and L, and M is the fifth; this needs
    // every earlier test to have run.
    for (name in listOf("H", "J", "K", "L")) load(stage("lyric font $name".toByteArray()))
    val fifth = stage("lyric font M".toByteArray())
    assertThrows(LyricFontCapacityException::class.java) { load(fifth) }
    assertFalse("lf-${fifth.sha256}" in ReactFontManager.getInstance().customFontFamilies)
  }
}
