/*
 * Runs every ChatServiceModule method once and then stages and loads one font, printing each
 * outcome instead of asserting, so the output is what the JS side would see. The chat module comes
 * from ChatServicePackage as React Native builds it, and the service is run through Robolectric
 * from the intent that start recorded.
 */
package one.leaper.twosomeone

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import expo.modules.font.LyricFontInput
import expo.modules.font.LyricFontModule
import expo.modules.kotlin.AppContext
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import java.security.MessageDigest
import one.leaper.twosomeone.chatservice.ChatForegroundService
import one.leaper.twosomeone.chatservice.ChatServiceModule
import one.leaper.twosomeone.chatservice.ChatServicePackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the hosts' part: React Native calls AndroidChatService, Expo calls ExpoLyricFont. */
@RunWith(RobolectricTestRunner::class)
class Example {
  /** Prints what JS would receive: the resolved value or the rejection. */
  private fun printing(call: String) =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      println("$call -> ${method.name} ${args?.filter { it !is Throwable }?.joinToString() ?: ""}")
    } as Promise

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val module = ChatServicePackage().createNativeModules(BridgeReactContext(app)).single() as ChatServiceModule
    println("module: ${module.name} in ${app.packageName}")

    val config = JavaOnlyMap.of("apiBaseUrl", "https://api.example.test", "wsBaseUrl", "wss://ws.example.test",
      "sessionToken", "token-1", "userId", "u1")
    module.start(config, printing("start"))
    // Lacking wsBaseUrl and sessionToken, this start rejects and starts nothing, so the recorded
    // intent below is the first start's.
    module.start(JavaOnlyMap.of("apiBaseUrl", "x"), printing("start without wsBaseUrl"))
    // Robolectric records the service that start asked for; run it as Android would.
    val service = Robolectric.buildService(ChatForegroundService::class.java,
      shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    val foreground = shadowOf(service).lastForegroundNotification
    println("service foreground on ${foreground?.channelId}, stopped itself: ${shadowOf(service).isStoppedBySelf}")
    module.isRunning(printing("isRunning"))
    module.ensureNotificationChannels(printing("ensureNotificationChannels"))
    module.getManufacturer(printing("getManufacturer"))
    // The message bound arrives as a Double, as React Native bridge numbers do.
    module.dismissChatNotifications("c1", 12.0, printing("dismissChatNotifications"))
    module.stop(printing("stop"))

    val fonts = LyricFontModule().apply { appContext = AppContext(app) }.definition()
    val prepared = fonts.call("prepare") as Map<*, *>
    println("${fonts.name}.prepare -> $prepared")
    val bytes = "lyric font bytes".toByteArray()
    // Lowercase hex, as load refuses an uppercase hash.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    // The staged name must be the hash with the MIME subtype as extension, here .ttf.
    File(URI(prepared["stagingDirectory"] as String).path, "$sha256.ttf").writeBytes(bytes)
    val input = LyricFontInput().apply { this.bytes = bytes.size; this.sha256 = sha256; mime = "font/ttf" }
    println("${fonts.name}.load -> ${fonts.call("load", input)}")
  }
}
