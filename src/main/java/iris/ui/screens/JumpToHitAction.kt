package iris.ui.screens

import iris.protocol.SearchHit

/** Calls `onJump` with the captured search hit. */
internal class JumpToHitAction(
    private val onJump: (SearchHit) -> Unit,
    private val hit: SearchHit,
) : () -> Unit {
    /**
     * Always passes the hit captured at construction.
     */
    override fun invoke() = onJump(hit)
}
