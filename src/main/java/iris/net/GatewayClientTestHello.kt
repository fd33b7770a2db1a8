package iris.net

import kotlinx.coroutines.CompletableDeferred

// Waits until the events stream reports that it has opened.
internal suspend fun awaitOpened(opened: CompletableDeferred<Unit>) {
    // Rethrows the exception if the signal was completed exceptionally.
    opened.await()
}

// Opens the events stream from the stored sync cursor; only the open signal is
// used, failures complete the signal exceptionally.
internal suspend fun GatewayClient.testHelloJob(
    gw: HttpGateway,
    opened: CompletableDeferred<Unit>,
) {
    try {
        gw.events(
            store.syncCursor,
            {
                // A second complete is ignored, so repeated open callbacks are harmless.
                opened.complete(Unit)
            },
            {},
            {},
            {},
        )
    } catch (e: Exception) {
        // Has no effect if the stream already opened, so a later failure is dropped here.
        opened.completeExceptionally(e)
    }
}
