/*
 * Exposes a React Native module that lets JavaScript start and stop the chat foreground service,
 * check whether it runs, open battery or OEM settings, register notification channels, set the
 * launcher badge and cancel chat notifications. start and stop share
 * ChatForegroundService.lifecycleLock and the "chat_service_state" preferences. start stores the
 * connection settings and sets shouldKeepAlive before it launches the service. stop clears the
 * token, the user id and that flag before it stops the service. Several methods resolve false
 * instead of rejecting when something throws.
 */
package one.leaper.twosomeone.chatservice

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import android.os.PowerManager
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * RN 桥接 - 让 JS 层可以控制 ChatForegroundService 生命周期。
 *
 * start/stop 通过 [ChatForegroundService.lifecycleLock] 互斥，并把状态写到 SharedPreferences。
 */
class ChatServiceModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module under this name, for example as
     * NativeModules.AndroidChatService.
     */
    override fun getName(): String = "AndroidChatService"

    @ReactMethod
    fun start(config: ReadableMap, promise: Promise) {
        try {
            // The three required keys go through requireStringOrThrow, so a missing, null or blank
            // value throws IllegalArgumentException before anything is written, and the promise
            // rejects with start_failed and a message such as "missing wsBaseUrl".
            val apiBaseUrl = config.requireStringOrThrow("apiBaseUrl")
            val wsBaseUrl = config.requireStringOrThrow("wsBaseUrl")
            val sessionToken = config.requireStringOrThrow("sessionToken")
            // installId and userId are optional; when they are absent or null, they are stored
            // below as empty strings rather than removed.
            val installId = if (config.hasKey("installId")) config.getString("installId") else null
            val userId = if (config.hasKey("userId")) config.getString("userId") else null

            // 在 lock 内写 prefs 并启动 service，避免与并发 stop 交错。
            synchronized(ChatForegroundService.lifecycleLock) {
                reactContext
                    .getSharedPreferences("chat_service_state", Context.MODE_PRIVATE)
                    .edit()
                    .putString("apiBaseUrl", apiBaseUrl)
                    .putString("wsBaseUrl", wsBaseUrl)
                    .putString("sessionToken", sessionToken)
                    .putString("installId", installId ?: "")
                    .putString("userId", userId ?: "")
                    .putBoolean("shouldKeepAlive", true)
                    .apply()

                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold the new values when the service is started here.
                ChatForegroundService.start(reactContext.applicationContext)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("start_failed", e.message ?: "unknown", e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // 用 commit() 同步落盘；加 lock 防止与并发 start 交错。
            synchronized(ChatForegroundService.lifecycleLock) {
                // Only sessionToken and userId are removed; apiBaseUrl, wsBaseUrl and installId
                // stay stored until the next start overwrites them.
                reactContext
                    .getSharedPreferences("chat_service_state", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("shouldKeepAlive", false)
                    .remove("sessionToken")
                    .remove("userId")
                    .commit()

                ChatForegroundService.stop(reactContext.applicationContext)

                // 同时清除本 App 所有通知。
                val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancelAll()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("stop_failed", e.message ?: "unknown", e)
        }
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        try {
            // 用 service 类名匹配正在运行的服务。
            val manager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val targetClass = ChatForegroundService::class.java.name
            @Suppress("DEPRECATION")
            val running = manager.getRunningServices(Integer.MAX_VALUE).any {
                it.service.className == targetClass
            }
            promise.resolve(running)
        } catch (e: Exception) {
            // 异常时返回 false 而非 reject。
            promise.resolve(false)
        }
    }

    /**
     * 跳到对应 ROM 的"电池/应用管理"页，方便用户加白名单防止 OEM 后台冻结。
     *
     * 优先走调用方传入的 OEM component；无法解析或 startActivity 抛错时
     * fallback 到 ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS（Android 标准电池优化列表），
     * 再失败则打开系统设置。
     */
    @ReactMethod
    fun openOemSettings(componentPkg: String?, componentClass: String?, promise: Promise) {
        val ctx = reactContext.applicationContext

        // Both component parts must be non-blank; otherwise the OEM attempt is skipped and the
        // standard fallback runs directly.
        if (!componentPkg.isNullOrBlank() && !componentClass.isNullOrBlank()) {
            val intent = Intent().apply {
                component = ComponentName(componentPkg, componentClass)
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // resolveActivity returns null when no installed activity matches the component, for
            // example one that exists only on another vendor's ROM, and that case also leads to
            // the fallback.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                try {
                    ctx.startActivity(intent)
                    // The fallback resolves "battery_settings" or "system_settings" instead, so
                    // JavaScript can tell which screen actually opened.
                    promise.resolve("oem")
                    return
                } catch (_: Exception) {
                    // 落到下面的标准 fallback
                }
            }
        }

        openBatteryOptimizationFallback(ctx, promise)
    }

    /**
     * 申请电池优化白名单（ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS）。
     *
     * 行为：
     *   - 已加白 → 立刻 resolve("already_whitelisted")。
     *   - 未加白 → 拉起系统原生对话框，resolve("dialog_opened")。
     *     注意：dialog_opened 只表示对话框已弹出，用户是否点"允许"无法拿到回调，
     *     可用 isBatteryOptimizationIgnored() 再校验。
     */
    @SuppressLint("BatteryLife")
    @ReactMethod
    fun requestBatteryOptimizationExemption(promise: Promise) {
        val ctx = reactContext.applicationContext
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val pkg = ctx.packageName

        // The exemption is checked first, so an app that is already exempt never shows the system
        // dialog.
        if (pm.isIgnoringBatteryOptimizations(pkg)) {
            promise.resolve("already_whitelisted")
            return
        }

        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The request intent needs a package: URI that names this app, because the dialog
                // applies to that package only.
                data = Uri.parse("package:$pkg")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            promise.resolve("dialog_opened")
        } catch (e: Exception) {
            promise.reject("battery_intent_failed", e.message ?: "unknown", e)
        }
    }

    @ReactMethod
    fun isBatteryOptimizationIgnored(promise: Promise) {
        val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        promise.resolve(pm.isIgnoringBatteryOptimizations(reactContext.packageName))
    }

    @ReactMethod
    fun getManufacturer(promise: Promise) {
        // The empty-string default makes JavaScript receive a string even if the manufacturer is
        // null.
        promise.resolve(Build.MANUFACTURER ?: "")
    }

    @ReactMethod
    fun ensureNotificationChannels(promise: Promise) {
        try {
            val ctx = reactContext.applicationContext
            // Repeated calls only create channels that do not exist yet.
            NotificationChannelHelper.ensureChannels(ctx)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("notification_channels_failed", e.message ?: "unknown", e)
        }
    }

    /**
     * 设置 App 角标（桌面图标上的未读数字）；count<=0 时清除。
     */
    @ReactMethod
    fun setBadgeCount(count: Int, promise: Promise) {
        try {
            // For example, a count of 3 puts 3 on the icon, while 0 or -2 calls removeCount; ok is
            // the success flag that ShortcutBadger returns.
            val ok = if (count > 0) {
                ShortcutBadger.applyCount(reactContext.applicationContext, count)
            } else {
                ShortcutBadger.removeCount(reactContext.applicationContext)
            }
            promise.resolve(ok)
        } catch (e: Exception) {
            // 桥接失败不阻断业务
            promise.resolve(false)
        }
    }

    /**
     * 按会话 + 可选 messageId 上界 dismiss 系统通知。
     *
     * 会话通过通知 extras 中的 conversationId（缺失时用通知 tag）匹配。
     * [toMessageId] 非空时，仅 cancel extras 中 0 < messageId <= toMessageId 的通知；
     * messageId 缺失或 <= 0 的通知保留。
     *
     * [toMessageId] 为 null 时 cancel 该会话全部通知。
     */
    @ReactMethod
    fun dismissChatNotifications(conversationId: String, toMessageId: Double?, promise: Promise) {
        try {
            val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // activeNotifications lists only the notifications posted by this app.
            val active = nm.activeNotifications
            val toRemove = active.filter { sbn ->
                val extras = sbn.notification.extras
                // A notification without a conversationId extra is matched by its tag instead.
                val ownConvId = extras?.getString("conversationId") ?: sbn.tag
                if (ownConvId != conversationId) return@filter false
                if (toMessageId == null) return@filter true
                // toMessageId arrives as a JavaScript number (Double) and is truncated with
                // toLong. For example, with 42.0, notifications with messageId 40 and 42 are
                // cancelled, 43 stays, and one that lacks messageId reads -1 and also stays.
                val msgId = extras?.getLong("messageId", -1L) ?: -1L
                if (msgId <= 0L) return@filter false
                msgId <= toMessageId.toLong()
            }
            for (sbn in toRemove) {
                // cancel takes both tag and id, because the same id can be posted under different
                // tags.
                nm.cancel(sbn.tag, sbn.id)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            // Failures reach JavaScript as false instead of as a rejection.
            promise.resolve(false)
        }
    }

    /**
     * 单条通知精准 dismiss：按通知内 messageId 元数据定位，仅 cancel 该 messageId 对应通知。
     */
    @ReactMethod
    fun dismissChatNotificationByMessageId(messageId: Double, promise: Promise) {
        try {
            val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val active = nm.activeNotifications
            val toRemove = active.filter { sbn ->
                val extras = sbn.notification.extras
                // Matching uses messageId alone, across all conversations; the Double from
                // JavaScript is truncated before it is compared with the Long extra.
                extras != null && extras.getLong("messageId", -1L) == messageId.toLong()
            }
            for (sbn in toRemove) {
                nm.cancel(sbn.tag, sbn.id)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * This runs the later steps of the settings chain: the standard battery optimization list
     * first, then the main Settings screen. It rejects with open_settings_failed only when both
     * fail to start.
     */
    private fun openBatteryOptimizationFallback(ctx: Context, promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            promise.resolve("battery_settings")
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(intent)
                promise.resolve("system_settings")
            } catch (e2: Exception) {
                promise.reject("open_settings_failed", e2.message ?: "unknown", e2)
            }
        }
    }

    private fun ReadableMap.requireStringOrThrow(key: String): String {
        // start catches these exceptions and turns them into a start_failed rejection that carries
        // the message.
        if (!hasKey(key)) throw IllegalArgumentException("missing $key")
        val v = getString(key) ?: throw IllegalArgumentException("$key is null")
        if (v.isBlank()) throw IllegalArgumentException("$key is blank")
        return v
    }

    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
