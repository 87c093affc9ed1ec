/*
 * Checks whether a service with the given class name is among the running services that
 * ActivityManager reports. It returns false for an empty name, or when no activity or
 * ActivityManager is available.
 */
package uts.sdk.modules.myNativeCode

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import android.util.Log
import io.dcloud.uts.UTSAndroid

object ServiceUtils {



  fun isServiceRunning(serviceName : String) : Boolean {
    if (TextUtils.isEmpty(serviceName)) {
      return false;
    }
    val activity: Activity? = UTSAndroid.getUniActivity()
    if (activity == null) {
      Log.e("ServiceUtils_isServiceRunning", "Activity is null, cannot check service status");
      return false;
    }
    val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager;
    if (activityManager == null) {
      Log.e("ServiceUtils_isServiceRunning", "ActivityManager is null, cannot check service status");
      return false;
    }

    // At most 200 entries are examined; from API 26, getRunningServices reports only the caller's
    // own services.
    val serviceList = activityManager.getRunningServices(200);
    for (serviceInfo in serviceList) {
      if (TextUtils.equals(serviceInfo.service.className, serviceName)) {
        return true;
      }
    }
    return false;
  }
}
