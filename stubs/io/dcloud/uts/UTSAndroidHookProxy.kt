// Stand-in for the runtime's UTSAndroidHookProxy: the hook the runtime calls when the app starts.
package io.dcloud.uts

import android.app.Application

interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}
