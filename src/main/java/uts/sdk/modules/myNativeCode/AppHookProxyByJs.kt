/*
 * Exposes the inherited onCreate under another name for script callers.
 */
package uts.sdk.modules.myNativeCode

import android.app.Application

/**
 * 应用生命周期拦截JS版
 * 继承 uts 中的版本
 */
open class AppHookProxyByJs : AppHookProxy() {
	fun onCreateByJs(application: Application) {
		this.onCreate(application);
	}
}
