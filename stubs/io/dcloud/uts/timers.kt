// Stand-in for the runtime's setInterval and clearInterval: runs the handler on the main looper,
// first after delay, then every interval milliseconds, until the id is cleared.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val intervals = HashMap<Int, Runnable>()
private var lastIntervalId = 0

fun setInterval(handler: () -> Unit, delay: Number, interval: Number): Int {
    val id = ++lastIntervalId
    val tick = object : Runnable {
        override fun run() {
            mainHandler.postDelayed(this, interval.toLong())
            handler()
        }
    }
    intervals[id] = tick
    mainHandler.postDelayed(tick, delay.toLong())
    return id
}

fun clearInterval(id: Int) {
    intervals.remove(id)?.let { mainHandler.removeCallbacks(it) }
}
