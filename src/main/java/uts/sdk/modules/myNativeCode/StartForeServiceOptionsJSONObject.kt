/*
 * Holds the same options as a UTSJSONObject, with the callbacks typed as UTSCallback.
 */
package uts.sdk.modules.myNativeCode

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartForeServiceOptionsJSONObject: UTSJSONObject() {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var eventName: String
    var runHandler: UTSCallback? = null
    var stopRunHandler: UTSCallback? = null
}
