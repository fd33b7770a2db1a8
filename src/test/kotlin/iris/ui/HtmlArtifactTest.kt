/*
 * Calls isHtmlArtifact with a fence label or none and the block's text, and htmlTitle with a
 * document's text, and checks their answers on a few edge cases.
 */
package iris.ui

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Which code blocks become an HTML card, and the card's title. */
class HtmlArtifactTest {

    @Test
    fun htmlFencesAndUnlabelledDocumentsAreArtifacts() {
        // The label is matched without regard to case and with its spaces trimmed.
        assertTrue(isHtmlArtifact(" HTML ", "<p>hi</p>"))
        assertTrue(isHtmlArtifact(null, "  <!DOCTYPE html><html></html>"))
        // A label other than html rules the block out, even when the text is an html document.
        assertFalse(isHtmlArtifact("xml", "<html></html>"))
        // Without a label, only a text starting with a doctype counts; a fragment does not.
        assertFalse(isHtmlArtifact(null, "<p>hi</p>"))
    }

    @Test
    fun theTitleIsTheFirstTitleElementOrNull() {
        // Attributes on the tag are allowed, the text inside is trimmed, and a blank title gives
        // null.
        assertEquals("Hello", htmlTitle("<html><head><title lang=\"en\">\n Hello \n</title></head></html>"))
        assertNull(htmlTitle("<title>  </title>"))
        assertNull(htmlTitle("<p>no title</p>"))
    }
}
