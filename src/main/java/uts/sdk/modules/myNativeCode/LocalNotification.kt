/*
 * Posts a single local notification on a channel it creates when needed, and tapping it opens the
 * class of the current top page activity. It needs both the app context and a top activity; if
 * either is missing it logs an error and posts nothing.
 */
package uts.sdk.modules.myNativeCode

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import io.dcloud.uts.UTSAndroid

/**
 *本地通知管理
 */
object LocalNotification {
    var TAG = "LocalNotification"
    /**
     * 显示通知
     */
    fun showNotification(
        title: String,
        message: String,
        channelId: String,
        notificationId: Int,
        icon: Int? = null
    ) {
        val appContext = UTSAndroid.getAppContext()
        if (appContext == null) {
            Log.e("LocalNotification_appContext", "appContext is null")
            return
        }
        // 创建渠道
        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8.0 a notification must belong to a channel; creating a channel whose id
        // already exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "示例应用-配送端"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // 创建跳转页面意图
        val topPageActivity: Activity? = UTSAndroid.getTopPageActivity()
        if (topPageActivity == null) {
            Log.e(TAG, "Top page activity class is null")
            return
        }

        val intent = Intent(appContext, topPageActivity::class.java).putExtra(channelId, 55555)

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent, so
        // each call overwrites the extras seen by earlier notifications.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(appContext, channelId)
        val notification = builder.setSmallIcon(icon!!)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Posting again with the same notificationId replaces the shown notification instead of
        // adding another.
        notificationManager.notify(notificationId, notification)
    }
}
