/*
 * Registers the three notification channels the chat feature posts to: a silent,
 * minimal-importance channel for the foreground service, and high-importance channels for chat
 * messages and schedule reminders. ensureChannels looks up each ID and creates only the missing
 * ones, so it can run on every launch or bridge call.
 */
package one.leaper.twosomeone.chatservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * 聊天常驻服务 + 消息通知的 NotificationChannel 注册。
 *
 * 已存在的通道不会重复创建。
 */
object NotificationChannelHelper {

    /** Foreground service 通道：常驻低优先级。 */
    const val SERVICE_CHANNEL_ID = "chat_service_status"

    /** 实时消息通道：高优先级。 */
    const val MESSAGE_CHANNEL_ID = "chat_messages"

    /** 已订阅主播日程/提醒：高优先级独立通道。 */
    const val SCHEDULE_CHANNEL_ID = "schedule_reminders"

    /**
     * These names and descriptions are shown to users in system notification settings. Because of
     * the existence checks in ensureChannels, edits only reach new installs.
     */
    private const val SERVICE_CHANNEL_NAME = "后台服务"
    private const val SERVICE_CHANNEL_DESC = "保持消息同步运行的后台通道"

    private const val MESSAGE_CHANNEL_NAME = "聊天消息"
    private const val MESSAGE_CHANNEL_DESC = "新消息通知"

    private const val SCHEDULE_CHANNEL_NAME = "日程提醒"
    private const val SCHEDULE_CHANNEL_DESC = "已订阅主播的日程与开播提醒"

    /**
     * Existing channels are left untouched, so any importance, light or vibration change made here
     * reaches only devices where that channel does not exist yet.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (nm.getNotificationChannel(SERVICE_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                SERVICE_CHANNEL_ID,
                SERVICE_CHANNEL_NAME,
                // IMPORTANCE_MIN：不在 status bar 显示图标，只在通知栏折叠区存在。
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = SERVICE_CHANNEL_DESC
                // No badge, light or vibration is used, matching the minimal importance of the
                // persistent service notification.
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
            }
            nm.createNotificationChannel(channel)
        }

        if (nm.getNotificationChannel(MESSAGE_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                MESSAGE_CHANNEL_ID,
                MESSAGE_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = MESSAGE_CHANNEL_DESC
                enableLights(true)
                enableVibration(true)
            }
            // The schedule channel uses the same settings under a separate ID, so users can
            // silence reminders without silencing chat messages.
            nm.createNotificationChannel(channel)
        }

        if (nm.getNotificationChannel(SCHEDULE_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                SCHEDULE_CHANNEL_ID,
                SCHEDULE_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = SCHEDULE_CHANNEL_DESC
                enableLights(true)
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }
    }
}
