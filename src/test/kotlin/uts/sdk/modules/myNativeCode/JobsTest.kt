/*
 * Tests the plug-in's entry points under Robolectric, calling both the script-facing ByJs
 * functions and the plain Kotlin ones. Before each test, the setup hands UTSAndroid the
 * Application and a plain Activity, and registers media info for TRACK. Each test then reads its
 * effects back from Robolectric shadows: posted notifications, pending jobs, the ActivityManager's
 * service list and memory info, and the Application's queues of started and stopped services and
 * started activities. Robolectric only records a startService call and never runs the service, so
 * runStartedService and runJob drive the service and job lifecycles by hand.
 */
package uts.sdk.modules.myNativeCode

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import io.dcloud.uni_modules.my_native_code.R
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.security.Permission
import java.util.concurrent.TimeUnit

/**
 * The media info registered for this source in setup gives ShadowMediaPlayer a track of 60000 ms
 * with a preparation delay of 0.
 */
const val TRACK = "https://media.example/20241210/983f1c53982e4ee0869f5990cea41591.mp3"

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var app: Application
    private lateinit var page: Activity
    /**
     * These getters look up the system service again on each access, and the !! throws if the
     * lookup returns null.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)!!

    @Before
    fun hostHandsOverAppAndPage() {
        app = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so it is a resumed page
        // when handed over below.
        page = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostApplication = app
        UTSAndroid.hostActivity = page
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), ShadowMediaPlayer.MediaInfo(60000, 0))
    }

    /** Starts the service Android was asked to start, as the system would. */
    private fun runStartedService(): ServiceController<MyForegroundService> {
        // nextStartedService takes the oldest recorded start intent off the queue, so each call
        // consumes one start; the assert fails if that start was for a different class.
        val intent = shadowOf(app).nextStartedService
        assertEquals(MyForegroundService::class.java.name, intent.component!!.className)
        // Runs onCreate and then onStartCommand with flags 0 and startId 1, as the system would
        // for a first start.
        return Robolectric.buildService(MyForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * The player is held in a private field named mediaPlayer, so it is read by reflection.
     */
    private fun player(service: MyForegroundService): MediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer")

    @Test
    fun appStartHookRegistersLifecycleCallbacks() {
        AppHookProxyByJs().onCreateByJs(app)
        // mActivityLifecycleCallbacks is the Application's private list of registered callbacks.
        val callbacks: List<Any> = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks")
        assertTrue(callbacks.any { it is MyLifecycleCallbacks })
    }

    @Test
    fun foregroundServiceTicksShowsNotificationAndPlays() {
        // A one-element array serves as a counter that the callback lambda can increment.
        val ticks = intArrayOf(0)
        startForeServiceByJs(StartForeServiceOptionsJSONObject().apply {
            eventName = "delivery"
            runHandler = UTSCallback { ticks[0]++ }
        })
        val service = runStartedService().get()
        // One tick is expected right after startCommand, before any looper time passes, so the
        // first tick does not wait for the timer.
        assertEquals(1, ticks[0])
        val shown = notifications.getNotification(MyForegroundService.NOTIFICATION_ID)
        assertEquals("示例跑腿-配送端", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("持续接单中....", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MyForegroundService.CHANNEL_ID, shown.channelId)
        assertNotNull(manager.getNotificationChannel(MyForegroundService.CHANNEL_ID))
        assertEquals(R.drawable.icon_short, shown.smallIcon.resId)
        // Tapping the notification must target the page's activity class, through an immutable
        // PendingIntent.
        assertEquals(page.javaClass.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
        assertEquals(MyForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(player(service).isPlaying && player(service).isLooping)
    }

    @Test
    fun stopEndsServiceAndRunsStopHandlers() {
        val stops = intArrayOf(0)
        startForeServiceByJs(StartForeServiceOptionsJSONObject().apply {
            eventName = "stop-test"
            stopRunHandler = UTSCallback { stops[0]++ }
        })
        val controller = runStartedService()
        val service = controller.get()
        val mediaPlayer = player(service)
        // The stop handler is expected to run once, synchronously, inside this call, and a stop
        // request for the service is expected to be recorded.
        stopForeServiceByJs()
        assertEquals(1, stops[0])
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The foreground state and the player are checked only after destroy, because that is when
        // they are expected to be torn down; the player is expected to reach State.END.
        controller.destroy()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).state)
    }

    @Test
    fun timerTicksOnceASecondAfterRestartAndNoneAfterStop() {
        val ticks = intArrayOf(0)
        // Traced numbers: startCommand(0,1) gives 1 tick and the second startCommand(0,2) gives 2.
        // One second of looper time then gives exactly 3, not 4, so a restart must leave only one
        // interval running.
        startForeService(StartForeServiceOptions("order", { ticks[0]++ }))
        val controller = runStartedService()
        assertEquals(1, ticks[0])
        controller.startCommand(0, 2)
        assertEquals(2, ticks[0])
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(3, ticks[0])

        stopForeService()
        controller.destroy()
        // Five more seconds of looper time must add no ticks once the service is stopped and
        // destroyed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(3, ticks[0])
    }

    @Test
    fun startWithoutHandlerKeepsEarlierHandlerAndIcon() {
        val ticks = intArrayOf(0)
        startForeService(StartForeServiceOptions("order", { ticks[0]++ }))
        // Clears earlier start intents, so the next one read comes from the call without options.
        shadowOf(app).clearStartedServices()
        NativeCode.startForeService()
        // Even with no options, the start intent must still carry icon_short as its smallIcon
        // extra.
        assertEquals(R.drawable.icon_short, shadowOf(app).nextStartedService.getIntExtra("smallIcon", 0))
        NativeCode.startForeServiceCallback()
        // The counter goes from 0 to 1: the service never ran, so this tick comes from the handler
        // registered earlier, invoked through startForeServiceCallback.
        assertEquals(1, ticks[0])
    }

    @Test
    fun keepAliveJobIsScheduledAndCancelled() {
        startJobServiceByJs()
        val job = shadowOf(scheduler).getPendingJob(1)
        assertEquals(MyJobService::class.java.name, job.service.className)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
        // 5 * 60 * 1000 = 300000 ms minimum latency and 600000 ms maximum delay, for the job with
        // id 1.
        assertEquals(5 * 60 * 1000L, job.minLatencyMillis)
        assertEquals(10 * 60 * 1000L, job.maxExecutionDelayMillis)
        NativeCode.cancelJob()
        assertNull(shadowOf(scheduler).getPendingJob(1))
    }

    /** Runs the job once, with the foreground service said to be running or not. */
    private fun runJob(serviceRunning: Boolean): Intent? {
        // Whether this entry is listed decides whether the plug-in sees the foreground service as
        // running.
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, MyForegroundService::class.java)
        }
        shadowOf(page.getSystemService(ActivityManager::class.java)).setServices(if (serviceRunning) listOf(running) else listOf())
        val jobService = Robolectric.setupService(MyJobService::class.java)
        // onStartJob must return true, meaning work goes on after the call returns, so completion
        // is polled below.
        assertTrue(jobService.onStartJob(null))
        val deadline = System.currentTimeMillis() + 10000
        // The loop sleeps and idles the main looper so that work posted to the main thread can
        // run, and gives up after 10 s; the assert after it then fails instead of the test
        // hanging.
        while (!shadowOf(jobService).isJobFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(shadowOf(jobService).isJobFinished)
        // Job 1 must be pending again after a run, so each run reschedules itself.
        assertNotNull(shadowOf(scheduler).getPendingJob(1))
        return shadowOf(app).nextStartedService
    }

    @Test
    fun jobRunReschedulesAndStartsServiceOnlyWhenNotRunning() {
        assertEquals(MyForegroundService::class.java.name, runJob(serviceRunning = false)!!.component!!.className)
        // Cancelling all jobs between runs makes the pending-job assert in the next run prove a
        // fresh reschedule.
        scheduler.cancelAll()
        assertNull(runJob(serviceRunning = true))
        scheduler.cancelAll()
        // With no page activity and the service not running, the job must still start the service.
        UTSAndroid.hostActivity = null
        assertNotNull(runJob(serviceRunning = false))
    }

    @Test
    fun batteryExemptionOpensSystemScreenOnlyWhenNotExempt() {
        addPowerWhiteListByJs()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", opened.action)
        assertEquals("package:" + app.packageName, opened.dataString)
        // The intent is started from the Application context, so it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the package is exempt, no activity may be started.
        addPowerWhiteList()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun localNotificationIsShownAndReplacedById() {
        showNotificationByJs("新订单", "请尽快接单", "orders", 7)
        val shown = notifications.getNotification(7)
        assertEquals("新订单", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("请尽快接单", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("orders", shown.channelId)
        assertNotNull(manager.getNotificationChannel("orders"))
        assertEquals(R.drawable.icon_short, shown.smallIcon.resId)
        assertTrue(shown.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(page.javaClass.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // Posting again with id 7 must replace the first notification: there is still one
        // notification, and it shows the new title.
        showNotification("订单取消", "已取消", "orders", 7)
        assertEquals(1, notifications.size())
        assertEquals("订单取消", notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun noNotificationWithoutTopPage() {
        UTSAndroid.hostActivity = null
        // With no top page activity, nothing may be posted.
        showNotification("t", "m", "orders", 8)
        assertEquals(0, notifications.size())
    }

    @Test
    fun crashReportGoesToFirstCallbackThenProcessExits() {
        // 1536L shl 20 is 1610612736 bytes, and the report must show 1536M/3072M, so the byte
        // counts are divided by 2^20.
        val memory = ActivityManager.MemoryInfo().apply { availMem = 1536L shl 20; totalMem = 3072L shl 20 }
        shadowOf(page.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val reports = ArrayList<String>()
        // Two callbacks are registered, but the report must reach only the first; reports ends
        // with one entry and no "second callback".
        onCollectErrByJs(UTSCallback { reports.add(it[0] as String) })
        onCollectErr { reports.add("second callback") }

        val exits = ArrayList<Int>()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // checkExit records the exit status and throws, so a System.exit from the crash handler
        // does not end the test JVM; checkPermission allows everything else, including removing
        // the manager in the finally block.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit refused in tests")
            }
        })
        val crash = IllegalStateException("boom")
        try {
            // The uncaught throw runs the default handler on that thread, and join waits until the
            // handler is done.
            Thread { throw crash }.apply { start(); join() }
        } finally {
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }

        // The handler is expected to ask for exit exactly once, with status 0.
        assertEquals(listOf(0), exits)
        assertEquals(1, reports.size)
        val report = reports[0]
        assertTrue(report.startsWith(">>>>时间: "))
        assertTrue(report.contains("设备型号: "))
        assertTrue(report.contains("内存信息: 1536M/3072M"))
        assertTrue(report.contains("应用版本: 1.0.0\n应用版本号: 1"))
        assertTrue(report.contains("异常类: class java.lang.IllegalStateException\n异常信息: boom"))
        // The report holds one ****堆栈追踪 block for each stack frame.
        assertEquals(crash.stackTrace.size, Regex("\\*\\*\\*\\*堆栈追踪 ").findAll(report).count())
        val last = crash.stackTrace.last()
        // Blocks are numbered from 1, so the last one carries stackTrace.size, followed by class,
        // method, file and line.
        assertTrue(report.endsWith("****堆栈追踪 ${crash.stackTrace.size}\n类名: ${last.className}\n方法: ${last.methodName}\n" +
            "文件: ${last.fileName}\n行数: ${last.lineNumber}"))
    }

    @Test
    fun eventMapIsOneMapHoldingStartedEvents() {
        val run = {}
        val stop = {}
        startForeService(StartForeServiceOptions("map-test", run, stop))
        // getEventMap returns the same instance on each call, and entries are keyed by eventName,
        // holding the given handler objects themselves.
        assertSame(getEventMap(), getEventMap())
        assertSame(run, getEventMap()["map-test"]!!.runHandler)
        assertSame(stop, getEventMap()["map-test"]!!.stopRunHandler)
    }
}
