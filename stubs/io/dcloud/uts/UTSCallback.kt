// Stand-in for the runtime's UTSCallback: a page script's function handed to Kotlin.
package io.dcloud.uts

open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
    fun invoke(vararg args: Any?): Any? = function(args)
}
