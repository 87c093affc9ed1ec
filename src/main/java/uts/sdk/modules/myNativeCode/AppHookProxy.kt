/*
 * On app creation, logs a marker line, queries the privacy-agreement state without using its
 * result, and registers lifecycle callbacks for every activity.
 */
package uts.sdk.modules.myNativeCode

import android.app.Application
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSAndroidHookProxy
import io.dcloud.uts.console

/**
 * 应用生命周期拦截
 */
open class AppHookProxy : UTSAndroidHookProxy {
	override fun onCreate(application: Application) {
		console.log("****************************************AppHookProxy", "AppHookProxy--onCreate---")
		UTSAndroid.isPrivacyAgree()
		application.registerActivityLifecycleCallbacks(MyLifecycleCallbacks())
	}
}
