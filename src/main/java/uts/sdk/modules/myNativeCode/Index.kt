/*
 * Top-level entry points that record each foreground-service request's callbacks by event name,
 * delegate service, battery-whitelist and error-collection work to NativeCode, and post
 * notifications through LocalNotification. Each ByJs variant adapts script-side arguments and
 * forwards to the plain function.
 */
package uts.sdk.modules.myNativeCode

import io.dcloud.uni_modules.my_native_code.R
import io.dcloud.uts.Map
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

private val eventMap: Map<String, EventMapValue> = Map<String, EventMapValue>()//暴露给前端的事件map

fun getEventMap(): Map<String, EventMapValue> {
    return eventMap
}

fun startForeService(options: StartForeServiceOptions) {
    console.log("startForeService")
    // A repeated event name replaces the earlier entry, so only its latest stop handler is kept.
    eventMap.set(options.eventName, EventMapValue(options.runHandler, options.stopRunHandler))
    NativeCode.startForeService(
        options.runHandler,
        R.drawable.icon_short
    )
}


fun stopForeService() {
    NativeCode.stopForeService()
    // Every recorded stop handler runs after the service is stopped; the map is not cleared, so
    // the same handlers run again on a later stop.
    eventMap.values.forEach { it.stopRunHandler?.invoke() }
}

fun startJobService() {
    NativeCode.startJobService()
}

fun addPowerWhiteList() {
    NativeCode.addPowerWhiteList()
}

fun showNotification(
    title: String,
    message: String,
    channelId: String,
    notificationId: Number,
) {
    LocalNotification.showNotification(
        title,
        message,
        channelId,
        notificationId.toInt(),
        R.drawable.icon_short
    )
}

fun onCollectErr(callback: (err: String) -> Unit) {
    NativeCode.errCollect(callback)
}

/**
 * 前端js版本
 */
fun startForeServiceByJs(options: StartForeServiceOptionsJSONObject) {


    startForeService(
        StartForeServiceOptions(
            eventName = options.eventName,
            runHandler = {
                options.runHandler?.invoke()
            },
            stopRunHandler = {
                options.stopRunHandler?.invoke()
            },
        )
    )
}

fun stopForeServiceByJs() {
    stopForeService()
}

fun startJobServiceByJs() {
    startJobService()
}

fun addPowerWhiteListByJs() {
    addPowerWhiteList()
}

fun showNotificationByJs(
    title: String,
    message: String,
    channelId: String,
    notificationId: Number,
) {
    showNotification(title, message, channelId, notificationId)
}

fun onCollectErrByJs(callback: UTSCallback) {
    onCollectErr({ err: String ->
        callback.invoke(err)
    })
}
