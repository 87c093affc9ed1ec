// Stand-in for the runtime's UTSAndroid (no registry serves it): answers with the Application and
// the page activity that the host hands it.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context

object UTSAndroid {
    var hostApplication: Application? = null
    var hostActivity: Activity? = null
    var privacyAgreed = false

    fun getAppContext(): Context? = hostApplication

    fun getUniActivity(): Activity? = hostActivity

    fun getTopPageActivity(): Activity? = hostActivity

    fun isPrivacyAgree(): Boolean = privacyAgreed
}
