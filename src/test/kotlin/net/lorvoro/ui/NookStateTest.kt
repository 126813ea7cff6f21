package net.lorvoro.ui

import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import net.lorvoro.Attachment
import net.lorvoro.ItemRequest
import net.lorvoro.NookApi
import net.lorvoro.SharedContent
import net.lorvoro.Stats
import net.lorvoro.stub.NookStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** NookState as the program joins it to NookApi, against the stub server started in-process. */
class NookStateTest {
    /**
     * One stub serves every test in the class, so accounts and items outlive a single test.
     */
    companion object {
        private val stub = NookStub()
        lateinit var server: String

        @BeforeClass @JvmStatic
        fun start() {
            server = stub.start(0)
        }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()
    }

    private val job = SupervisorJob()
    private val platform = DesktopPlatform {}
    /**
     * Unconfined runs launched work on the calling thread until it first suspends. With
     * SupervisorJob, a failing child cancels neither the job nor its siblings, so settle can still
     * join the rest.
     */
    private val state = NookState(platform, CoroutineScope(job + Dispatchers.Unconfined))

    /** Waits for what perform launched. */
    private fun settle() = runBlocking { job.children.toList().joinAll() }

    private fun signIn(): NookState {
        // A fresh email each time, because the shared stub answers Conflict to an email it has
        // already registered.
        state.login("${UUID.randomUUID()}@nook.test", "secret", "Dana", true, server)
        settle()
        return state
    }

    @Test
    fun loginRefusesABadServerAddressWithoutARequest() {
        platform.saveServer("http://127.0.0.1:9")
        // Built after saveServer so its api starts at the saved address; the last assertion shows
        // the rejected address never replaced it.
        val state = NookState(platform, CoroutineScope(job + Dispatchers.Unconfined))
        state.login("a@b.c", "secret", "", false, "server without scheme")
        settle()
        // A request to port 9 would have ended in the connection error instead.
        assertEquals("\u05d9\u05e9 \u05dc\u05d4\u05d6\u05d9\u05df \u05db\u05ea\u05d5\u05d1\u05ea \u05e9\u05e8\u05ea \u05ea\u05e7\u05d9\u05e0\u05d4", state.error)
        assertEquals("http://127.0.0.1:9", state.api.serverUrl)
    }

    @Test
    fun signInThenRefreshFillsCollectionsStatsAndItems() {
        signIn()
        assertEquals("Dana", state.user?.name)
        assertEquals(server, platform.loadServer())
        runBlocking {
            val reading = state.api.newCollection("Reading")
            state.api.save(ItemRequest(title = "a", collection_id = reading.id, favorite = true))
        }
        // The items were saved through the api directly, so the state shows them only after this
        // refresh.
        state.perform { state.refresh() }
        settle()
        assertEquals(listOf("Reading" to 1), state.collections.map { it.name to it.count })
        // The one item is a favorite and not archived, so it counts in both all and favorites.
        assertEquals(Stats(all = 1, favorites = 1), state.stats)
        assertEquals(listOf("a"), state.items.map { it.title })
    }

    @Test
    fun saveWithTwoAttachmentsMakesTwoItems() {
        signIn()
        state.capture(SharedContent("see https://a.io/x.", listOf(
            Attachment("a.txt", "text/plain", "a".toByteArray()),
            Attachment("b.png", "image/png", "b".toByteArray()),
        )))
        // Tags "x, , y" should give ["x", "y"]: blank entries are dropped and spaces are trimmed.
        val save = EditorDialogSaveLambda(
            null, state, mutableStateOf("Shared"), mutableStateOf(state.incoming.text), mutableStateOf(""),
            mutableStateOf("x, , y"), mutableStateOf(""), mutableStateOf(""),
        )
        state.perform(save)
        settle()
        assertFalse(state.editor)
        assertEquals(SharedContent(), state.incoming)
        // The stub lists the newest item first, so the second item made comes first here.
        val (second, first) = state.items
        // The shared text's closing period is not part of the expected url, and the first
        // attachment stays on the first item.
        assertEquals(listOf("Shared", "https://a.io/x", "a.txt"), listOf(first.title, first.url, first.attachment_name))
        assertEquals(listOf("x", "y"), first.tags)
        // The second attachment makes its own item, titled by the file name with no url; the stub
        // gives a file-only item the platform "file".
        assertEquals(listOf("b.png", null, "b.png", "file"), listOf(second.title, second.url, second.attachment_name, second.platform))
    }

    @Test
    fun aRepeatedSaveAfterAFailedAttachUpdatesThePendingItem() {
        signIn()
        // The stub accepts only image, PDF and text files, so this attach fails after the item
        // itself has been saved.
        state.capture(SharedContent("text", listOf(Attachment("a.zip", "application/zip", "z".toByteArray()))))
        val title = mutableStateOf("first")
        // Receives the id of the item saved before the failed attach. The one item left at the end
        // shows the repeated save updated that item rather than making another.
        val pending = mutableStateOf("")
        val save = EditorDialogSaveLambda(
            null, state, title, mutableStateOf("text"), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(""), pending,
        )
        state.perform(save)
        settle()
        assertTrue(state.editor)
        assertTrue(state.error.isNotBlank())
        title.value = "second"
        state.perform(save)
        settle()
        state.perform { state.refresh() }
        settle()
        assertEquals(listOf(pending.value to "second"), state.items.map { it.id to it.title })
    }

    @Test
    fun favoriteArchiveAndDeleteThroughTheirLambdas() {
        signIn()
        runBlocking { state.api.save(ItemRequest(title = "a")) }
        state.perform { state.refresh() }
        settle()
        state.perform(ItemFavoriteLambda(state, state.items.single()))
        settle()
        assertTrue(state.items.single().favorite)
        // Set so that the archive lambda closing the editor can be seen.
        state.editor = true
        state.perform(EditorDialogArchiveLambda(state, state.items.single()))
        settle()
        assertFalse(state.editor)
        // The main list leaves out archived items, so the archived item drops out of the list and
        // the stats count it as archived.
        assertTrue(state.items.isEmpty())
        assertEquals(Stats(archived = 1), state.stats)
        // Loads the archived list, so items.single() below is the archived item.
        state.navigate("archive")
        settle()
        val confirm = mutableStateOf(true)
        state.perform(EditorDialogDeleteLambda(state, state.items.single(), confirm))
        settle()
        assertFalse(confirm.value)
        assertEquals(Stats(), state.stats)
        assertTrue(state.items.isEmpty())
    }

    @Test
    fun searchMoreAppendsTheNextPage() {
        signIn()
        // 21 items, one more than the stub's page of 20.
        runBlocking { repeat(21) { state.api.save(ItemRequest(title = "n$it")) } }
        state.perform { state.refresh() }
        settle()
        assertEquals(20, state.items.size)
        assertEquals(21, state.total)
        state.perform { state.search(more = true) }
        settle()
        // The second page holds only n0, appended after n20 down to n1.
        assertEquals((20 downTo 0).map { "n$it" }, state.items.map { it.title })
    }

    @Test
    fun a401WhileSignedInClearsTheSessionAndLogoutClearsItToo() {
        signIn()
        // The token is signed out elsewhere, so the next call answers 401.
        runBlocking { NookApi(server).apply { token = state.api.token }.logout() }
        state.perform { state.refresh() }
        settle()
        assertNull(state.user)
        assertEquals("", state.api.token)
        assertEquals("", platform.loadToken())
        // Signing in again proves the state still works after the session was cleared.
        signIn()
        assertTrue(platform.loadToken().isNotBlank())
        state.logout()
        settle()
        assertNull(state.user)
        assertEquals("", state.api.token)
        assertEquals("", platform.loadToken())
        assertTrue(state.items.isEmpty())
    }
}
