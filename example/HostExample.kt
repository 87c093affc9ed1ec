// The host's part: the shortest stand-in for the runtime that loads this plug-in. It starts the app
// (which runs the plug-in's hook), shows one page and runs that page's script, under Robolectric.
// Run: mvn test -Dtest=HostExample. It prints what a device would show and asserts nothing.
package example

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.myNativeCode.*
import java.util.concurrent.TimeUnit

class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        UTSAndroid.hostApplication = this
        UTSAndroid.privacyAgreed = true
        AppHookProxy().onCreate(this)
    }
}

/**
 * An empty subclass, so that the page has its own class name.
 */
class PageActivity : Activity()

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The resumed activity becomes what getTopPageActivity and getUniActivity return.
        UTSAndroid.hostActivity = Robolectric.buildActivity(PageActivity::class.java).setup().get()
        // The track's address can't be reached here: tell the media player what it holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), ShadowMediaPlayer.MediaInfo(60000, 0))
        // Kept so the handler installed by the crash hook can be removed at the end, and later
        // tests in the same JVM get the original back.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // The page's script.
        onCollectErrByJs(UTSCallback { println("crash report: ${it[0]}") })
        // Prints the class of whatever default handler is now in place.
        println("uncaught-exception handler: " + Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.simpleName)
        startForeServiceByJs(StartForeServiceOptionsJSONObject().apply {
            eventName = "delivery"
            runHandler = UTSCallback { println("tick at ${android.os.SystemClock.uptimeMillis()} ms") }
            stopRunHandler = UTSCallback { println("stop handler of delivery ran") }
        })
        // Robolectric only records the start request, so the recorded intent is used here to
        // create the service and deliver onStartCommand with startId 1.
        val controller = Robolectric.buildService(MyForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Advances the main looper's clock by 2 s, running the timer's posted ticks, whose uptime
        // stamps show the interval.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val service = controller.get()
        // The player sits in a private field and is read by reflection.
        val player: android.media.MediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer")
        // Android's ActivityManager now lists the running service.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            this.service = ComponentName(app, MyForegroundService::class.java)
        }))
        println("service running: ${ServiceUtils.isServiceRunning(MyForegroundService::class.java.name)}, in foreground with notification ${shadowOf(service).lastForegroundNotificationId}, playing: ${player.isPlaying}")

        // Ids 1 and 2 differ, so both notifications stay active; posting with an id already in use
        // would replace that notification.
        showNotificationByJs("新订单", "您有一个新的跑腿订单", "orders", 1)
        showNotificationByJs("订单已取消", "用户取消了订单", "orders", 2)
        for (shown in shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications) {
            val extras = shown.notification.extras
            println("notification ${shown.id} [${shown.notification.channelId}] ${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getString(Notification.EXTRA_TEXT)}")
        }

        startJobServiceByJs()
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        scheduler.allPendingJobs.forEach { println("pending job ${it.id}: ${it.service.className}, after ${it.minLatencyMillis} ms") }
        // The job service is run by hand, and onStartJob gets no JobParameters.
        val job = Robolectric.setupService(MyJobService::class.java)
        job.onStartJob(null)
        // The job finishes off the main thread, so the loop sleeps and idles the main looper until
        // jobFinished is recorded.
        while (!shadowOf(job).isJobFinished) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The service is still listed as running here, so the last value shows whether the job
        // started it anyway.
        println("job ran; still pending: ${scheduler.allPendingJobs.map { it.id }}; service started again: ${shadowOf(app).nextStartedService != null}")

        addPowerWhiteListByJs()
        // The exemption request opens a settings screen, which Robolectric records instead of
        // showing.
        val opened = shadowOf(app).nextStartedActivity
        println("activity started: ${opened?.action} ${opened?.data}")
        println("event map: ${getEventMap().keys}")

        stopForeServiceByJs()
        println("service stop asked: ${shadowOf(app).nextStoppedService?.component?.shortClassName}")
        // destroy is delivered by hand, as the system would after the stop request, and three more
        // seconds of looper time show that no tick follows.
        controller.destroy()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        println("after stop: foreground ended ${shadowOf(service).isForegroundStopped}, player ${shadowOf(player).state}")
        // Restores the handler saved before the crash hook was installed.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }
}
