/*
 * A single shared function object that returns null for any argument it receives.
 */
package iris.ui.screens

object ChannelDrawerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
