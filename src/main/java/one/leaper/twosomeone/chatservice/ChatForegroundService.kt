/*
 * Every start command enters the foreground with an ongoing notification on the service channel,
 * then reads shouldKeepAlive from the chat_service_state preferences to decide whether to stay.
 * The companion only sends start and stop intents, and this class never takes lifecycleLock
 * itself, so holding it around those intents and the preference write falls to the caller.
 */
package one.leaper.twosomeone.chatservice

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 聊天常驻前台服务：由 [ChatServiceModule] 启停，shouldKeepAlive 为 false 时自行结束。
 */
class ChatForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService 之后必须尽快进入前台，所以先建通道再 startForeground。
        NotificationChannelHelper.ensureChannels(this)
        val notification = Notification.Builder(this, NotificationChannelHelper.SERVICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("消息同步运行中")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        val keepAlive = getSharedPreferences("chat_service_state", Context.MODE_PRIVATE)
            .getBoolean("shouldKeepAlive", false)
        // A missing flag reads as false, so the service also ends when nothing was saved, and
        // START_NOT_STICKY keeps the system from recreating it.
        if (!keepAlive) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 1001

        /** start/stop 与写 prefs 在同一把锁内完成。 */
        val lifecycleLock = Any()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ChatForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ChatForegroundService::class.java))
        }
    }
}
