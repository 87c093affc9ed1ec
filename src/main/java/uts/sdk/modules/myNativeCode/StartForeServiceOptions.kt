/*
 * Carries a required event name and two optional no-argument callbacks, which stay null unless
 * supplied.
 */
package uts.sdk.modules.myNativeCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartForeServiceOptions (

    @JsonNotNull
    var eventName: String,
    var runHandler: (() -> Unit)? = null,
    var stopRunHandler: (() -> Unit)? = null
    ): UTSObject()
