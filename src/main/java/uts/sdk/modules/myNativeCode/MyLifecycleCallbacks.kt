/*
 * Implements every activity lifecycle callback with an empty body and holds no state, so
 * registering an instance changes nothing about how activities behave or are tracked.
 */
package uts.sdk.modules.myNativeCode

import android.app.Activity
import android.app.Application
import android.os.Bundle

class MyLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
  override fun onActivityCreated(activity : Activity, savedInstanceState : Bundle?) {
  }
  override fun onActivityDestroyed(activity : Activity) {
  }
  override fun onActivityPaused(activity : Activity) {
  }
  override fun onActivityResumed(activity : Activity) {
  }
  override fun onActivitySaveInstanceState(activity : Activity, outState : Bundle) {
  }
  override fun onActivityStarted(activity : Activity) {
  }
  override fun onActivityStopped(activity : Activity) {
  }
}
