/*
 * Prints tagged messages to standard output at every level.
 */
package iris.util

object IrisLog {
    private const val TAG = "Iris"
    fun d(msg: String) = println("$TAG: $msg")
    fun w(msg: String) = println("$TAG: $msg")
    fun e(msg: String, ) = println("$TAG: $msg")
}
