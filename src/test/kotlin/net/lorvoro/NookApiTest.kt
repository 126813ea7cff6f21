package net.lorvoro

import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import net.lorvoro.stub.NookStub
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** NookApi as the program uses it, against the stub server started in-process. */
class NookApiTest {
    companion object {
        private val stub = NookStub()
        lateinit var server: String

        @BeforeClass @JvmStatic
        fun start() {
            server = stub.start(0)
        }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()

        /** A client signed in as a new user. */
        fun signedIn(): NookApi = NookApi(server).also { api ->
            runBlocking { api.token = api.register("${UUID.randomUUID()}@nook.test", "secret", "Dana").token }
        }
    }

    private fun failure(block: suspend () -> Unit): NookException {
        try {
            runBlocking { block() }
        } catch (e: NookException) {
            return e
        }
        throw AssertionError("expected a NookException")
    }

    @Test
    fun signUpSignInMeAndLogout() = runBlocking {
        val api = NookApi(server)
        val email = "${UUID.randomUUID()}@nook.test"
        val registered = api.register(email, "secret", "Dana")
        assertEquals(409, failure { api.register(email, "other", "") }.status)
        assertEquals(401, failure { api.login(email, "wrong") }.status)
        api.token = api.login(email, "secret").token
        assertEquals(registered.user, api.me())
        api.logout()
        assertEquals("", api.token)
        assertEquals(401, failure { api.me() }.status)
        assertEquals("ok", api.health().status)
    }

    @Test
    fun collectionsNewCollectionAndStats() = runBlocking {
        val api = signedIn()
        val reading = api.newCollection("Reading")
        api.save(ItemRequest(title = "a", collection_id = reading.id, favorite = true))
        api.save(ItemRequest(title = "b", collection_id = reading.id, archived = true))
        api.save(ItemRequest(title = "c"))
        assertEquals(listOf(reading.copy(count = 1)), api.collections())
        assertEquals(Stats(all = 2, favorites = 1, archived = 1), api.stats())
        assertEquals(400, failure { api.newCollection(" ") }.status)
        assertTrue(signedIn().collections().isEmpty())
    }

    @Test
    fun saveAndSearchWithAFilterPagesAndARankedQuery() = runBlocking {
        val api = signedIn()
        val video = api.save(ItemRequest(title = "Cats", url = "https://www.youtube.com/shorts/x", tags = listOf("fun")))
        assertEquals("shorts", video.platform)
        assertEquals("ready", video.index_status)
        repeat(22) { api.save(ItemRequest(title = "note $it", content = "plain text")) }
        assertEquals(listOf(video.id), api.search(platform = "shorts").items.map { it.id })
        assertEquals(listOf(video.id), api.search(tag = "fun").items.map { it.id })
        val first = api.search()
        assertEquals(23, first.total)
        assertEquals(20, first.items.size)
        assertEquals("note 21", first.items.first().title)
        assertEquals(3, api.search(offset = 20).items.size)
        val ranked = api.search(q = "cats fun")
        assertTrue(ranked.semantic)
        assertEquals(listOf(video.id), ranked.items.map { it.id })
        assertEquals(1.0, ranked.items.single().score)
        assertEquals(listOf("text", "web"), listOf(
            api.save(ItemRequest(title = "t")).platform,
            api.save(ItemRequest(title = "w", url = "https://example.org/a")).platform,
        ))
    }

    @Test
    fun updateArchivesAndDeleteRemoves() = runBlocking {
        val api = signedIn()
        val item = api.save(ItemRequest(title = "old"))
        val updated = api.update(item.id, item.draft().copy(title = "new", archived = true))
        assertEquals("new", updated.title)
        assertTrue(api.search().items.isEmpty())
        assertEquals(listOf(item.id), api.search(archived = true).items.map { it.id })
        api.delete(item.id)
        assertEquals(0, api.search(archived = true).total)
        assertEquals(404, failure { api.update(item.id, item.draft()) }.status)
        assertEquals(404, failure { api.delete(item.id) }.status)
    }

    @Test
    fun attachAndDownload() = runBlocking {
        val api = signedIn()
        val item = api.save(ItemRequest(title = "doc"))
        assertEquals(404, failure { api.download(item.id) }.status)
        val bytes = "hello".toByteArray()
        val attached = api.attach(item.id, Attachment("hello.txt", "text/plain", bytes))
        assertEquals("hello.txt", attached.attachment_name)
        assertEquals(5L, attached.attachment_size)
        assertEquals("file", attached.platform)
        assertArrayEquals(bytes, api.download(item.id))
        val refused = failure { api.attach(item.id, Attachment("a.zip", "application/zip", bytes)) }
        assertEquals(400, refused.status)
        assertEquals(400, failure { api.attach(item.id, Attachment("big.txt", "text/plain", ByteArray(10 * 1024 * 1024 + 1))) }.status)
    }

    @Test
    fun signInStandIns() = runBlocking {
        val api = NookApi(server)
        val start = api.startGithubAuth("me/brain")
        val code = start["device_code"]!!.jsonPrimitive.content
        assertEquals("pending", api.pollGithubAuth(code)["status"]!!.jsonPrimitive.content)
        assertEquals(404, failure { api.pollGithubAuth("unknown") }.status)
        assertEquals(JsonPrimitive(true), api.emailLogin("a@nook.test", "me/brain")["sent"])
        assertTrue(api.authorizeBrain("jwt")["url"]!!.jsonPrimitive.content.startsWith(server))
    }

    @Test
    fun booksGuardStaleWritesDryStoresNothingAndCurateShowsLinks() = runBlocking {
        val api = NookApi(server)
        val name = "b${UUID.randomUUID().toString().take(8)}"
        val first = api.putBook(name, "# Title\nbody", null, "jwt", "me/brain", null)
        val sha = first["sha"]!!.jsonPrimitive.content
        assertEquals("# Title\nbody", api.getBook(name)["body"]!!.jsonPrimitive.content)
        assertTrue(api.listBooks().any { it["name"]!!.jsonPrimitive.content == name })
        assertEquals(409, failure { api.putBook(name, "x", "stale", "jwt", "me/brain", null) }.status)
        assertEquals(409, failure { api.putBook(name, "x", null, "jwt", "me/brain", null) }.status)
        val next = api.putBook(name, "# Title\nbody\n## Part", sha, "jwt", "me/brain", "writer")
        assertFalse(sha == next["sha"]!!.jsonPrimitive.content)
        val dry = api.dry("new body", "${name}dry")
        assertEquals(api.putBook("${name}x", "new body", null, "jwt", "me/brain", null)["sha"], dry["sha"])
        assertEquals(404, failure { api.getBook("${name}dry") }.status)
        api.putBook("${name}y", "see [[$name]]", null, "jwt", "me/brain", null)
        api.putBook("${name}z", "body", null, "jwt", "me/brain", null)
        val run = api.curate("jwt")["run_id"]!!.jsonPrimitive.content
        assertEquals("done", api.curateStatus(run)["status"]!!.jsonPrimitive.content)
        assertEquals(404, failure { api.curateStatus("unknown") }.status)
        val show = api.curateShow(name)
        assertEquals(listOf("# Title", "## Part"), show["headings"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(listOf("${name}y"), show["backlinks"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(listOf("${name}z"), show["subsumes"]!!.jsonArray.map { it.jsonPrimitive.content })
    }

    @Test
    fun failedCallsThrowTheServerDetailOrTheFallback() {
        val denied = failure { NookApi(server).stats() }
        assertEquals(401, denied.status)
        assertEquals("נדרשת התחברות", denied.message)
        val missing = failure { NookApi("$server/elsewhere").health() }
        assertEquals(404, missing.status)
        assertEquals("הפעולה נכשלה (404)", missing.message)
    }
}
