package net.lorvoro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelsTest {
    @Test
    fun extractSharedUrlKeepsTheFirstLinkWithoutTrailingPunctuation() {
        assertEquals("https://x.com/a", extractSharedUrl("look (see https://x.com/a)."))
        assertEquals("http://a.io/p?q=1", extractSharedUrl("first http://a.io/p?q=1 then https://b.io"))
        assertEquals("https://a.io/x", extractSharedUrl("<https://a.io/x>"))
        assertEquals("https://a.io", extractSharedUrl("\"https://a.io\""))
        assertNull(extractSharedUrl("no link, only ftp://a.io and www.a.io"))
    }

    @Test
    fun platformLabelNamesKnownPlatformsAndCapitalizesOthers() {
        assertEquals("YouTube Shorts", platformLabel("shorts"))
        assertEquals("קישור", platformLabel("web"))
        assertEquals("קובץ", platformLabel("file"))
        assertEquals("Vimeo", platformLabel("vimeo"))
    }

    @Test
    fun draftCopiesOnlyTheEditableFields() {
        val item = Item(
            id = "i1", title = "t", content = "c", notes = "n", url = "https://a.io", platform = "web",
            tags = listOf("x"), collection_id = "c1", favorite = true, archived = true, created_at = "then",
            index_status = "ready", score = 0.5, attachment_name = "a.txt",
        )
        assertEquals(ItemRequest("t", "c", "n", "https://a.io", listOf("x"), "c1", true, true), item.draft())
    }
}
