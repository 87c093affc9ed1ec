/*
 * Runs a foreground service that keeps a looping network audio stream playing and, once per
 * second, calls NativeCode.startForeServiceCallback so a registered callback keeps firing while
 * the service lives. onCreate sets up the MediaPlayer and starts playback when asynchronous
 * preparation finishes. onStartCommand builds the notification, puts the service in the foreground
 * and starts a new interval timer, clearing any earlier one. onDestroy and stopService clear the
 * timer and leave the foreground. The interval id in lastTaskId is the state these steps share,
 * with -1 meaning no timer is active.
 */
package uts.sdk.modules.myNativeCode

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.clearInterval
import io.dcloud.uts.setInterval

class MyForegroundService : Service() {


    companion object {
        const val CHANNEL_ID = "my_foreground_service_channel"
        const val NOTIFICATION_ID = 199

    }
    /**
     * Created in onCreate; onDestroy stops it if it is playing and then releases it, so it must
     * not be used after that.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Id returned by setInterval, or -1 when no timer is set.
     */
    private var lastTaskId : Int = -1

    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()

        mediaPlayer.setDataSource("https://media.example/20241210/983f1c53982e4ee0869f5990cea41591.mp3")
        mediaPlayer.isLooping = true
        // 异步准备播放
        mediaPlayer.prepareAsync()

        // 设置异步准备监听器，播放音频
        mediaPlayer.setOnPreparedListener { mp ->
            if (!mediaPlayer.isPlaying) {
                mediaPlayer.start()
            }
        }
        // Any playback error stops the whole service; returning true marks the error as handled,
        // so the completion listener is not called.
        mediaPlayer.setOnErrorListener { _, _, _ ->
            stopSelf()
            return@setOnErrorListener true
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Defaults to 0 when the extra is absent; it is null only when the intent itself is null.
        val smallIcon = intent?.getIntExtra("smallIcon", 0)
        val context = UTSAndroid.getAppContext()
        if (context == null) {
            Log.e("MyForegroundService_onStartCommand", "App context is null")
            return START_NOT_STICKY
        }
        // Tapping the notification opens the class of the current top page activity; without one
        // the service returns START_NOT_STICKY before reaching startForeground.
        val pageActivity = UTSAndroid.getTopPageActivity()
        if (pageActivity == null) {
            Log.e("MyForegroundService_onStartCommand", "Top page activity class is null")
            return START_NOT_STICKY
        }
        // 创建通知意图以打开应用
        val notificationIntent = Intent(context, pageActivity.javaClass)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        // 构建通知
        val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
          .setContentTitle("示例跑腿-配送端")
          .setContentText("持续接单中....")
          .setSmallIcon(smallIcon!!)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setContentIntent(pendingIntent)
          .setChannelId(CHANNEL_ID)
          .build();

         // Notification channels exist only from API 26 (O), so the channel is created and the
         // notification posted only there.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知渠道
            val channel = NotificationChannel(CHANNEL_ID, "示例跑腿-配送端", NotificationManager.IMPORTANCE_MIN)
           channel.enableVibration(true)
            channel.setDescription("持续接单中...")
            notificationManager.createNotificationChannel(channel)
            notificationManager.notify(NOTIFICATION_ID,notification);
        }

        // 启动前台服务
        startForeground(NOTIFICATION_ID, notification)
        // Without this, a repeated start command would leave the previous timer running alongside
        // the new one.
        if(lastTaskId != -1){
            clearInterval(lastTaskId)
        }
        // Fires every 1000 ms after a 0 ms delay; each tick does nothing until NativeCode holds a
        // callback.
        lastTaskId = setInterval({
            NativeCode.startForeServiceCallback()
        }, 0,1000)
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        if(lastTaskId != -1){
            clearInterval(lastTaskId)
        }
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.release()
        super.onDestroy()
        stopForeground(true);
        stopSelf()
    }

    /**
     * Same teardown as onDestroy except for the media player, which is released when onDestroy
     * runs after stopSelf.
     */
    fun stopService() {
        if(lastTaskId != -1){
            clearInterval(lastTaskId)
        }
        stopForeground(true);
        stopSelf()
    }

}
