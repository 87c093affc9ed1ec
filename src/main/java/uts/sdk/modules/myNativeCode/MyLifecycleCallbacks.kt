package uts.sdk.modules.myNativeCode

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Every callback is empty, so registering this changes no activity behaviour.
 */
class MyLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
  override fun onActivityCreated(a : Activity, b : Bundle?) {
  }
  override fun onActivityDestroyed(a : Activity) {
  }
  override fun onActivityPaused(a : Activity) {
  }
  override fun onActivityResumed(a : Activity) {
  }
  override fun onActivitySaveInstanceState(a : Activity, b : Bundle) {
  }
  override fun onActivityStarted(a : Activity) {
  }
  override fun onActivityStopped(a : Activity) {
  }
}
