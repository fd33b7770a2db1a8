package iris.state

import iris.Paired
import iris.jsonObject
import iris.messages
import iris.platform.PickedFile
import iris.protocol.MediaOfferPayload
import iris.waitFor
import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Media upload, send and pull through a controller paired with the gateway stand-in. */
class MediaTest {

    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    /** Writes [bytes] to a file in the home and attaches it; returns the chip once its upload ended. */
    private fun Paired.upload(bytes: ByteArray, name: String = "dot.png"): IrisController.PendingAttachment {
        val f = File(home, name).apply { writeBytes(bytes) }
        controller.attachFile(PickedFile(f.absolutePath, name, "image/png", f.length()))
        // The upload runs in the background, and the chip stays marked as uploading until it ends.
        waitFor("the upload") { controller.attachments.value.none { it.uploading } }
        return controller.attachments.value.single()
    }

    @Test
    fun anAttachedFileUploadsAndItsChipGetsTheServersRef() = Paired().connect().use { s ->
        // The stand-in refuses a body whose sha256 differs from the header.
        val chip = s.upload(png)
        assertNull(chip.error)
        assertTrue(chip.mediaRef!!.startsWith("med_"))
    }

    @Test
    fun anEmptyFileShowsItsError() = Paired().connect().use { s ->
        val chip = s.upload(ByteArray(0))
        // An empty file leaves its error on the chip and gets no ref.
        assertEquals("empty file", chip.error)
        assertNull(chip.mediaRef)
    }

    @Test
    fun aSendCarriesTheRefs() = Paired().connect().use { s ->
        val c = s.controller
        val ref = s.upload(png).mediaRef
        c.send("look", c.attachments.value)
        // send takes the chips with it, so the tray is empty right afterwards.
        assertTrue(c.attachments.value.isEmpty())
        waitFor("the reply") { c.messages().any { it.role == "assistant" && !it.streaming } }
        assertEquals(listOf(ref), c.messages().single { it.role == "user" }.media.map { it.mediaId })
        assertTrue("You attached: dot.png (image, 7 bytes)" in c.messages().single { it.role == "assistant" }.text)
    }

    @Test
    fun aMediaOfferIsPulledIntoTheCache() = Paired().connect().use { s ->
        val ref = s.upload(png).mediaRef
        s.stub.emit(jsonObject("""{"type":"media.offer","payload":{"media_id":"$ref","message_id":"m1"}}"""))
        waitFor("the pulled file") { s.controller.messages().singleOrNull { it.id == "m1" }?.media?.single()?.localPath != null }
        val path = File(s.controller.messages().single { it.id == "m1" }.media.single().localPath!!)
        assertEquals(File(s.home, ".iris/cache"), path.parentFile)
        assertContentEquals(png, path.readBytes())
    }

    @Test
    fun aRepeatedOfferAddsNoSecondRow() = Paired().connect().use { s ->
        val ref = s.upload(png).mediaRef
        // These offers carry no message_id, and the count below looks for a row whose id is the
        // media id.
        repeat(2) { s.stub.emit(jsonObject("""{"type":"media.offer","payload":{"media_id":"$ref"}}""")) }
        // Frames arrive in order, so once this marker shows, both offers have been handled.
        s.stub.emit(jsonObject("""{"type":"message.start","payload":{"message_id":"after"}}"""))
        waitFor("the frame after the offers") { s.controller.messages().any { it.id == "after" } }
        assertEquals(1, s.controller.messages().count { it.id == ref })
    }

    @Test
    fun anInvalidIdIsRefusedAndAFailedPullLeavesNoFile() = Paired().connect().use { s ->
        val cache = File(s.home, ".iris/cache")
        // This id would resolve outside the cache folder; the check is that no file appears one
        // level up.
        runBlocking { s.controller.pullMediaOffer(MediaOfferPayload("../escape", "image", "image/png", 3, "x.png")) }
        assertFalse(File(s.home, ".iris/escape.png").exists())
        // A valid id the stand-in does not hold: the pull fails with a 404.
        runBlocking { s.controller.pullMediaOffer(MediaOfferPayload("med_missing", "image", "image/png", 3, "x.png")) }
        // list() gives null when the folder does not exist, so both an empty and an absent cache
        // folder pass.
        assertEquals(emptyList(), cache.list().orEmpty().toList())
    }
}
