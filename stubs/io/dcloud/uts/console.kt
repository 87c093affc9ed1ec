// Stand-in for the runtime's console: prints its arguments on one line.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}
