/*
 * Gathers the entry points that schedule and cancel MyJobService, start and stop
 * MyForegroundService, pass the service's timer ticks to a caller's callback, ask the user to
 * exempt the app from battery optimization and register an error collector. The callback and icon
 * are kept across calls, so startForeService can be called with no arguments, as MyJobService
 * does, and reuse what an earlier call stored. Most methods get the application context from
 * UTSAndroid.
 */
package uts.sdk.modules.myNativeCode

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

object NativeCode {
    private var foreServiceCallback: (()-> Unit)? = null
    /**
     * Fixed id, so scheduling again replaces the pending job, and cancelJob removes it.
     */
    private val JOB_ID : Int = 1
    private var foreServiceIcon : Int? = null
    fun startJobService(){
        val context = UTSAndroid.getAppContext()!!
        // setPersisted(true) keeps the job scheduled across device reboots.
        val jobInfoBuilder = JobInfo.Builder(JOB_ID, ComponentName(context, MyJobService::class.java))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setRequiresDeviceIdle(false)
          .setRequiresCharging(false)
          .setPersisted(true);
        console.log("JobScheduler","在 API 级别 24 及以上时的设置")
        jobInfoBuilder.setMinimumLatency(4*60*1000)
        jobInfoBuilder.setOverrideDeadline(10*60*1000)
        // The minimum latency that takes effect is the last one set, 5 minutes (300000 ms); the
        // override deadline makes the job run by 10 minutes (600000 ms) even if its constraints
        // are not met.
        jobInfoBuilder.setMinimumLatency(5*60*1000);

        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.schedule(jobInfoBuilder.build())
    }

    fun cancelJob () {
        val jobScheduler = UTSAndroid.getAppContext()!!.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(JOB_ID)
    }

    /**
     * Null arguments keep the values stored by an earlier call.
     */
    fun startForeService(callback: (()-> Unit)? = null, smallIcon: Int? = null) {
        if(callback != null){
            foreServiceCallback = callback
        }
        if(smallIcon != null){
            foreServiceIcon = smallIcon
        }
        val intent = Intent(UTSAndroid.getAppContext(), MyForegroundService::class.java).putExtra("smallIcon",foreServiceIcon);
        // From API 26, a service started this way must call startForeground shortly after it
        // starts, which MyForegroundService.onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UTSAndroid.getAppContext()!!.startForegroundService(intent)
        } else {
            UTSAndroid.getAppContext()!!.startService(intent)
        }
    }

    fun stopForeService () {
        val intent = Intent(UTSAndroid.getAppContext(), MyForegroundService::class.java)
        UTSAndroid.getAppContext()!!.stopService(intent);
    }

    /**
     * Called by MyForegroundService once per second; does nothing until a callback is registered.
     */
    fun startForeServiceCallback () {
        foreServiceCallback?.invoke()
    }


    fun addPowerWhiteList () {
        val powerManager = UTSAndroid.getAppContext()?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val packageName = UTSAndroid.getAppContext()?.getPackageName()!!
        // Opens the system request to ignore battery optimizations only when the app is not
        // already exempt; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a
        // non-activity context.
        if (!powerManager!!.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent();
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:"+packageName));
            UTSAndroid.getAppContext()?.startActivity(intent);
        }

    }

    fun errCollect(callback: (errInfo: String) -> Unit ) {
        val context = UTSAndroid.getAppContext()
        if(context == null) {
            return
        }
        ExceptionCatch.getInstance(context, callback)
    }

}
