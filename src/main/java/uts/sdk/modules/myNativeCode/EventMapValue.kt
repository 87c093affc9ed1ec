/*
 * Holds optional run and stop callbacks, stored per event name.
 */
package uts.sdk.modules.myNativeCode

import io.dcloud.uts.UTSObject

open class EventMapValue(
    var runHandler: (() -> Unit)? = null,
    var stopRunHandler: (() -> Unit)? = null,
) : UTSObject()
