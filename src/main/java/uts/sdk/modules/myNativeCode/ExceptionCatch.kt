/*
 * Installs itself as the default handler for uncaught exceptions and, when one arrives, builds a
 * text report, hands it to a callback and then ends the process. The report starts with a
 * timestamp plus device, memory and app-version fields gathered into a shared insertion-ordered
 * map, followed by the exception class, message and one block per stack frame. Instances come only
 * from the companion's getInstance, and construction itself performs the handler registration.
 */
package uts.sdk.modules.myNativeCode

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.dcloud.uts.UTSAndroid
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ExceptionCatch private constructor(
    private val mContext: Context,
    callback: (err: String) -> Unit,
) : Thread.UncaughtExceptionHandler {

    private var activity: Activity? = UTSAndroid.getTopPageActivity();

    private var errCallback: ((err: String) -> Unit)? = null

    private val info = LinkedHashMap<String, String>()

    // 用于格式化日期

    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    init {
        errCallback = callback
        // Registering here replaces any previously set default handler, which is not called
        // afterwards.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        handleException(ex)
        try {
            // The callback has already run synchronously; the two-second pause precedes exit, and
            // an interrupted sleep is ignored so the process still exits with status 0.
            Thread.sleep(2000);
        } catch (e: Exception) {
        }
        System.exit(0)
    }

    //处理异常
    private fun handleException(ex: Throwable): Unit {
        errCallback?.invoke(getLogSummary(ex))
        if (activity == null) {
            activity = UTSAndroid.getUniActivity()
        }
    }

    private fun putInfoToMap(context: Context) {
        //获取设备的型号
        info["设备型号"] = Build.MODEL
        //设备品牌
        info["设备品牌"] = Build.BRAND
        //硬件名称
        info["硬件名称"] = Build.HARDWARE
        //硬件制造商
        info["硬件制造商"] = Build.MANUFACTURER
        //系统版本
        info["系统版本"] = Build.VERSION.RELEASE
        info["系统版本号"] = Build.VERSION.SDK_INT.toString()

        //内存信息
        var mUniActivity = UTSAndroid.getUniActivity()
        // Memory is reported only when a uni activity exists; otherwise the key is absent unless
        // an earlier report filled it, since the map is never cleared.
        if (mUniActivity != null) {
            val manager: ActivityManager =
                mUniActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var mi: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(mi)
            // Truncating division to whole megabytes, e.g. 3,221,225,472 bytes gives 3072.
            var availableMegs: Long = mi.availMem / 1024L / 1024L
            var totalMegs: Long = mi.totalMem / 1024L / 1024L

            info["内存信息"] = "${availableMegs}M/${totalMegs}M"
        }

        //获取应用版本信息
        val packageManager: PackageManager? = context.packageManager

        if (packageManager != null) {
            val packageInfo: PackageInfo? =
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)

            if (packageInfo != null) {
                info["应用版本"] = "${packageInfo.versionName}"
                info["应用版本号"] = "${PackageInfoCompat.getLongVersionCode(packageInfo)}"
            }
        }

    }

    private fun getLogHeader(): StringBuffer {
        val sb = StringBuffer()
        sb.append(">>>>时间: " + mDateFormat.format(Date()) + "\n")
        // Refills the shared map on each report; existing keys keep their first insertion
        // position, so field order stays stable.
        putInfoToMap(mContext)

        for ((key, value) in info.entries) {
            sb.append("$key: $value\n")

        }
        return sb
    }

    private fun getLogSummary(ex: Throwable): String {
        val sb = getLogHeader().append("\n")
        sb.append("异常类: " + ex.javaClass.toString() + "\n")
        sb.append("异常信息: " + ex.message + "\n\n")

        // One numbered block per frame starting at 1; an empty stack trace gives the range 0..-1,
        // so no blocks are added.
        for (i in 0..ex.stackTrace.size - 1) {
            sb.append("****堆栈追踪 " + (i + 1) + "\n")
            sb.append("类名: " + ex.stackTrace[i].className + "\n")
            sb.append("方法: " + ex.stackTrace[i].methodName + "\n")
            sb.append("文件: " + ex.stackTrace[i].fileName + "\n")
            sb.append("行数: " + ex.stackTrace[i].lineNumber + "\n\n")
        }
        // Trim drops the blank line left after the last frame.
        return sb.toString().trim()
    }

    companion object {
        private var instance: ExceptionCatch? = null

        public fun getInstance(
            context: Context,
            callback: (err: String) -> Unit,
        ): ExceptionCatch? {
            // Once an instance exists it is returned unchanged, so later context and callback
            // arguments are ignored.
            if (instance == null) {
                synchronized(ExceptionCatch::class) {
                    instance = ExceptionCatch(context, callback)
                }
            }
            return instance
        }
    }
}
