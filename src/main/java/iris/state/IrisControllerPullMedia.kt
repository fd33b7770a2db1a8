package iris.state

import iris.media.isValidMediaId
import iris.protocol.MediaOfferPayload
import iris.util.IrisLog

/**
 * Media pull helper for IrisController.
 * Uses an extension function on IrisController so it can access internal fields.
 */
internal suspend fun IrisController.pullMediaOffer(offer: MediaOfferPayload) {
    if (!isValidMediaId(offer.mediaId)) {
        // The log keeps at most 40 characters of the rejected id.
        IrisLog.w("rejecting media offer with invalid id: ${offer.mediaId.take(40)}")
        return
    }
    // Already cached? Just attach the path.
    mediaCache.path(offer.mediaId, offer.mime)?.let {
        chat.setMediaLocalPath(offer.mediaId, it)
        return
    }
    val writer = mediaCache.openWriter(offer.mediaId, offer.mime)
    val result = try {
        client.pullMedia(offer.mediaId) { chunk -> writer.write(chunk) }
    } catch (e: Exception) {
        // Cancelled or failed by a throw: the file is closed and the partial file discarded too.
        writer.close()
        mediaCache.remove(offer.mediaId, offer.mime)
        throw e
    }
    // The writer is closed before the result is checked, so both attaching the path and discarding
    // a partial file act on a closed file.
    writer.close()
    result.fold(
        onSuccess = { chat.setMediaLocalPath(offer.mediaId, writer.path) },
        onFailure = {
            mediaCache.remove(offer.mediaId, offer.mime) // partial, discard
        },
    )
}
