package iris.net

// Forwards each pulled media chunk to the caller's consumer.
internal suspend fun pullMediaChunk(chunk: ByteArray, onChunk: suspend (ByteArray) -> Unit) {
    // The consumer runs in this coroutine, so the caller waits until it returns.
    onChunk.invoke(chunk)
}
