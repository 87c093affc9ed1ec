/*
 * A job that JobScheduler runs: on an IO coroutine it schedules the next run through
 * NativeCode.startJobService, then starts MyForegroundService if ServiceUtils does not find it
 * running.
 */
package uts.sdk.modules.myNativeCode

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import io.dcloud.uts.console
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyJobService : JobService() {

    val TAG = "MyJobService";

    override fun onStartJob(params: JobParameters?): Boolean {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "onStartJob called with params: $params");
                console.log("MyJobService onStartJob")
                NativeCode.startJobService();
                if (!ServiceUtils.isServiceRunning(MyForegroundService::class.java.getName())) {
                    NativeCode.startForeService()
                }
            } finally {
               withContext(Dispatchers.Main){
                   jobFinished(params, false)
                   Log.d(TAG, "onStartJob finished");
               }
            }
        }
        // Returning true tells the scheduler the work goes on after this method returns; the
        // finally block calls jobFinished on the main thread even if the body throws, and false
        // there requests no reschedule.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "Job cancelled");
        return false
    }
}
