package iris.state

import kotlinx.coroutines.delay

/**
 * Waits 2000 ms (2 s) first; if cancelled during the wait, no reconciliation runs.
 */
internal suspend fun IrisController.reconcileAfterDelay() { delay(2000); reconcileAllFailedSends() }
