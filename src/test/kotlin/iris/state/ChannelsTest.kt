package iris.state

import iris.Paired
import iris.waitFor
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Channel and thread actions through a controller paired with the gateway stand-in. */
class ChannelsTest {

    /**
     * Finds a channel in the current list by display name; null until the channel.created frame
     * has been applied.
     */
    private fun IrisController.named(name: String) = channels.channels.value.firstOrNull { it.name == name }

    @Test
    fun aChannelIsCreatedRenamedFavouredAndDeleted() = Paired().connect().use { s ->
        val c = s.controller
        c.createChannel("Work")
        waitFor("channel.created") { c.named("Work") != null }
        val id = c.named("Work")!!.chatId
        c.renameChannel(id, "Office")
        waitFor("channel.renamed") { c.channels.byId(id)?.name == "Office" }
        // With the list dropped the local flip marks nothing, so the mark comes from the stand-in's list.
        c.channels.setAll(emptyList())
        c.setChannelFavorite(id, true)
        waitFor("the favourite in channel.list") { c.channels.byId(id)?.favorite == true }
        c.channels.setAll(emptyList())
        // The list is emptied first, so only a fresh channel.list answer can make the check below
        // pass.
        c.refreshChannels()
        waitFor("the list fetched again") { c.channels.byId(id)?.favorite == true }
        c.deleteChannel(id)
        waitFor("channel.deleted") { c.channels.byId(id) == null }
    }

    @Test
    fun aDeletedOpenThreadFallsBackToItsChatAndADeletedChatToTheDefault() = Paired().connect().use { s ->
        val c = s.controller
        c.createChannel("Project")
        waitFor("the chat") { c.named("Project") != null }
        val chat = c.named("Project")!!.chatId
        c.createThread("Idea", chat)
        waitFor("the thread") { c.named("Idea") != null }
        val thread = c.named("Idea")!!.chatId
        c.openThread(chat, thread)
        assertEquals(c.chat.laneKey(chat, thread), c.chat.currentLane.value)
        // Deleting the thread that is open must move the view to its parent chat's lane.
        c.deleteChannel(thread)
        waitFor("the chat's lane") { c.chat.currentLane.value == chat }
        c.deleteChannel(chat)
        waitFor("the default channel's lane") { c.chat.currentLane.value == c.channels.defaultChannel()?.chatId }
        assertEquals("default", c.chat.currentLane.value)
    }
}
