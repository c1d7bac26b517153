/*
 * Checks ChatServiceModule through its bridge methods on Robolectric, reading results from the
 * chat_service_state preferences, the notification manager, the shadowed application's recorded
 * intents and a package manager the tests fill in. Each call settles a proxy Promise whose method
 * name and arguments are captured, so a resolve compares as resolve plus its value and a rejection
 * as its method name, code and message. The service is run by hand with Robolectric, since
 * starting it only records an intent.
 */
package one.leaper.twosomeone.chatservice

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ChatServiceModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val module = ChatServicePackage().createNativeModules(BridgeReactContext(app)).single() as ChatServiceModule
  private val prefs = app.getSharedPreferences("chat_service_state", Context.MODE_PRIVATE)
  private val notifications = app.getSystemService(NotificationManager::class.java)!!

  /** Runs a bridge call and returns what the promise got: the method name, then its arguments. */
  private fun call(block: ChatServiceModule.(Promise) -> Unit): List<Any?> {
    // Stays empty if nothing settles the promise; a second settle would overwrite the first.
    var settled: List<Any?> = emptyList()
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      settled = listOf(method.name) + args.orEmpty().toList()
    } as Promise
    module.block(promise)
    return settled
  }

  /**
   * Builds the service from an explicit intent, so it runs whether or not start was called;
   * onStartCommand then reads whatever flag is already in prefs.
   */
  private fun runService(): ChatForegroundService =
    Robolectric.buildService(ChatForegroundService::class.java, Intent(app, ChatForegroundService::class.java))
      .create().startCommand(0, 1).get()

  /**
   * A null argument leaves its key out of extras entirely, to post notifications lacking a
   * conversationId or messageId; a null tag posts untagged.
   */
  private fun post(id: Int, tag: String?, conversationId: String?, messageId: Long?) {
    val extras = Bundle().apply {
      conversationId?.let { putString("conversationId", it) }
      messageId?.let { putLong("messageId", it) }
    }
    notifications.notify(tag, id, Notification.Builder(app, NotificationChannelHelper.MESSAGE_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_notify_chat).setExtras(extras).build())
  }

  private fun activeIds() = notifications.activeNotifications.map { it.id }.sorted()

  @Test
  fun startSavesTheConfigAndRunsTheServiceInTheForeground() {
    val config = JavaOnlyMap.of("apiBaseUrl", "https://api.test", "wsBaseUrl", "wss://ws.test", "sessionToken", "t1",
      "installId", null)
    assertEquals(listOf("resolve", true), call { start(config, it) })
    assertEquals("wss://ws.test", prefs.getString("wsBaseUrl", null))
    // A null installId is stored as an empty string.
    assertEquals("", prefs.getString("installId", null))
    assertTrue(prefs.getBoolean("shouldKeepAlive", false))
    assertEquals(ChatForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

    val service = shadowOf(runService())
    // Keep-alive was saved as true, so the service stays in the foreground rather than stopping
    // itself.
    assertEquals(NotificationChannelHelper.SERVICE_CHANNEL_ID, service.lastForegroundNotification.channelId)
    assertFalse(service.isStoppedBySelf)
    assertEquals(3, notifications.notificationChannels.size)
  }

  @Test
  fun startRejectsAMissingNullOrBlankRequiredValue() {
    // Each case gives a missing key, a null and a whitespace-only value; the expected message
    // names the key and its fault.
    val cases = mapOf(
      JavaOnlyMap.of("wsBaseUrl", "w", "sessionToken", "t") to "missing apiBaseUrl",
      JavaOnlyMap.of("apiBaseUrl", "a", "wsBaseUrl", null, "sessionToken", "t") to "wsBaseUrl is null",
      JavaOnlyMap.of("apiBaseUrl", "a", "wsBaseUrl", "w", "sessionToken", " ") to "sessionToken is blank",
    )
    for ((config, message) in cases) {
      assertEquals(listOf("start_failed", message), call { start(config, it) }.subList(1, 3))
    }
    // None of the refused starts asked for the service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun stopDropsTheSessionStopsTheServiceAndClearsNotifications() {
    prefs.edit().putString("sessionToken", "t1").putString("userId", "u1").putBoolean("shouldKeepAlive", true).commit()
    // Tag c1 with no conversationId extra: stop clears it anyway, as it clears every active
    // notification.
    post(1, "c1", null, 1L)
    assertEquals(listOf("resolve", true), call { stop(it) })
    // Reading with default true shows false was written, not merely removed.
    assertFalse(prefs.getBoolean("shouldKeepAlive", true))
    assertFalse(prefs.contains("sessionToken") || prefs.contains("userId"))
    assertEquals(ChatForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertEquals(emptyList<Int>(), activeIds())
  }

  @Test
  fun theServiceEndsItselfWhenItShouldNotKeepAlive() {
    prefs.edit().putBoolean("shouldKeepAlive", false).commit()
    assertTrue(shadowOf(runService()).isStoppedBySelf)
  }

  @Test
  fun isRunningLooksForTheServiceAmongRunningServices() {
    // isRunning resolves true only once a running service's component names ChatForegroundService.
    assertEquals(listOf("resolve", false), call { isRunning(it) })
    val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ChatForegroundService::class.java) }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    assertEquals(listOf("resolve", true), call { isRunning(it) })
  }

  @Test
  fun openOemSettingsFallsBackToBatteryThenSystemSettings() {
    val packageManager = shadowOf(app.packageManager)
    // With checkActivities(true), Robolectric throws from startActivity when no activity resolves
    // the intent, so with nothing registered every fallback fails.
    shadowOf(app).checkActivities(true)
    assertEquals("open_settings_failed", call { openOemSettings("com.oem", "com.oem.Manager", it) }[1])

    // Targets are added from last resort to first, so each step shows one more level taking
    // priority: system settings, then battery settings, then the OEM component.
    packageManager.addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), resolveInfo("com.android.settings"))
    assertEquals(listOf("resolve", "system_settings"), call { openOemSettings("com.oem", "com.oem.Manager", it) })

    packageManager.addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
      resolveInfo("com.android.settings"))
    assertEquals(listOf("resolve", "battery_settings"), call { openOemSettings("com.oem", "com.oem.Manager", it) })

    packageManager.addActivityIfNotPresent(ComponentName("com.oem", "com.oem.Manager"))
    assertEquals(listOf("resolve", "oem"), call { openOemSettings("com.oem", "com.oem.Manager", it) })
    // A blank class name skips the OEM component even though it now resolves.
    assertEquals(listOf("resolve", "battery_settings"), call { openOemSettings("com.oem", " ", it) })
  }

  @Test
  fun batteryOptimizationExemption() {
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    assertEquals(listOf("resolve", false), call { isBatteryOptimizationIgnored(it) })
    shadowOf(app).checkActivities(true)
    // Nothing resolves the request intent while activities are checked, so it rejects with
    // battery_intent_failed.
    assertEquals("battery_intent_failed", call { requestBatteryOptimizationExemption(it) }[1])
    shadowOf(app).checkActivities(false)
    assertEquals(listOf("resolve", "dialog_opened"), call { requestBatteryOptimizationExemption(it) })
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

    power.setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(listOf("resolve", true), call { isBatteryOptimizationIgnored(it) })
    assertEquals(listOf("resolve", "already_whitelisted"), call { requestBatteryOptimizationExemption(it) })
  }

  @Test
  fun getManufacturerReturnsTheBuildManufacturer() {
    ShadowBuild.setManufacturer("Xiaomi")
    assertEquals(listOf("resolve", "Xiaomi"), call { getManufacturer(it) })
  }

  @Test
  fun ensureNotificationChannelsCreatesMissingChannelsAndKeepsExistingOnes() {
    // Pre-creates the message channel with a custom name and low importance to see that
    // ensureNotificationChannels leaves an existing channel untouched.
    notifications.createNotificationChannel(
      NotificationChannel(NotificationChannelHelper.MESSAGE_CHANNEL_ID, "mine", NotificationManager.IMPORTANCE_LOW))
    assertEquals(listOf("resolve", true), call { ensureNotificationChannels(it) })
    val channels = notifications.notificationChannels.associateBy { it.id }
    assertEquals(setOf("chat_service_status", "chat_messages", "schedule_reminders"), channels.keys)
    // chat_messages still carries the pre-made name, which shows MESSAGE_CHANNEL_ID is
    // chat_messages.
    assertEquals("mine", channels.getValue("chat_messages").name)
    assertEquals(NotificationManager.IMPORTANCE_MIN, channels.getValue("chat_service_status").importance)
  }

  @Test
  fun setBadgeCountReachesTheLauncherAndZeroRemovesIt() {
    val packageManager = shadowOf(app.packageManager)
    val main = ComponentName(app, "one.leaper.twosomeone.MainActivity")
    // Registers the app's launcher activity, a home app and that home app's receiver for the badge
    // broadcast.
    packageManager.addActivityIfNotPresent(main)
    packageManager.addIntentFilterForActivity(main,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
      resolveInfo("com.example.home"))
    packageManager.addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"),
      resolveInfo("com.example.home"))

    // 7 is passed through as 7, while -1 is sent as 0.
    for ((count, shown) in listOf(7 to 7, -1 to 0)) {
      assertEquals(listOf("resolve", true), call { setBadgeCount(count, it) })
      val badge = shadowOf(app).broadcastIntents.last()
      assertEquals(shown, badge.getIntExtra("badge_count", -1))
      assertEquals(main.className, badge.getStringExtra("badge_count_class_name"))
    }
  }

  @Test
  fun dismissChatNotificationsMatchesTheConversationAndTheMessageBound() {
    post(1, "c1", "c2", 1L) // the extra wins over the tag
    post(2, "c1", null, 12L)
    post(3, null, "c1", 13L)
    post(4, null, "c1", null)
    post(5, null, "c1", 0L)
    // With bound 12.9, id 2 (message 12) goes by its tag, id 3 (message 13) stays as above the
    // bound, and id 4 without a messageId and id 5 with messageId 0 stay as well; a null bound
    // then clears every c1 notification whatever its messageId.
    assertEquals(listOf("resolve", true), call { dismissChatNotifications("c1", 12.9, it) })
    assertEquals(listOf(1, 3, 4, 5), activeIds())
    call { dismissChatNotifications("c1", null, it) }
    assertEquals(listOf(1), activeIds())
  }

  @Test
  fun dismissChatNotificationByMessageIdCancelsEveryMatch() {
    post(1, "a", "c1", 42L)
    // Two notifications share id 1 and differ only by tag; both go, whatever their conversation.
    post(1, "b", "c2", 42L)
    post(2, null, "c1", 43L)
    // 42.7 cancels message 42 but not 43, so the value is cut to 42 rather than rounded.
    assertEquals(listOf("resolve", true), call { dismissChatNotificationByMessageId(42.7, it) })
    assertEquals(listOf(2), activeIds())
  }

  @Test
  fun eventEmitterCallsHaveTargets() {
    assertEquals("AndroidChatService", module.name)
    // React Native's NativeEventEmitter calls addListener and removeListeners on the native
    // module, so both must be bridge methods.
    val addListener = ChatServiceModule::class.java.getMethod("addListener", String::class.java)
    val removeListeners = ChatServiceModule::class.java.getMethod("removeListeners", Int::class.java)
    assertTrue(addListener.isAnnotationPresent(ReactMethod::class.java))
    assertTrue(removeListeners.isAnnotationPresent(ReactMethod::class.java))
  }

  private fun resolveInfo(packageName: String) = ResolveInfo().apply {
    activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
  }
}
