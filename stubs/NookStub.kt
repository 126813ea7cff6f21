// Stand-in for the Nook server, which can't be had here: a small working replacement that serves,
// under /api, exactly the paths that net.lorvoro.NookApi calls, with its data in memory. Tests
// start it in-process (NookStub().start(0)); `main` starts it on 127.0.0.1 at the port given on the
// command line. The GitHub, email and brain-install sign-in services are plain stand-ins.
package net.lorvoro.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.lorvoro.AuthRequest
import net.lorvoro.AuthResponse
import net.lorvoro.Collection
import net.lorvoro.CollectionRequest
import net.lorvoro.Health
import net.lorvoro.Item
import net.lorvoro.ItemRequest
import net.lorvoro.SearchResult
import net.lorvoro.Stats
import net.lorvoro.User

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("usage: NookStub PORT")
    println("Nook stub server: " + NookStub().start(port))
    Thread.currentThread().join()
}

/** A failed call: answered as `{"detail": ...}` with [status]. */
private class Fail(val status: HttpStatusCode, val detail: String) : Exception(detail)

private class Account(val user: User, val password: String)

private class Stored(val owner: String, val order: Long, var item: Item, var bytes: ByteArray? = null)

class NookStub {
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, String>()
    private val items = mutableMapOf<String, Stored>()
    private val collections = mutableMapOf<String, Pair<String, Collection>>()
    private val books = sortedMapOf<String, String>()
    private val runs = mutableMapOf<String, JsonObject>()
    private val deviceCodes = mutableSetOf<String>()
    private var created = 0L
    private var server: EmbeddedServer<*, *>? = null

    /** Starts serving on 127.0.0.1 at [port] (0 for a free one) and answers the server's address. */
    fun start(port: Int): String {
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
            intercept(ApplicationCallPipeline.Plugins) {
                try {
                    proceed()
                } catch (e: Fail) {
                    context.respond(e.status, buildJsonObject { put("detail", e.detail) })
                }
            }
            routing { route("/api") { routes() } }
        }.start(wait = false)
        server = started
        return "http://127.0.0.1:" + runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1000)
    }

    private fun io.ktor.server.routing.Route.routes() {
        get("/health") { call.respond(Health("ok", true, "cpu")) }
        post("/auth/register") {
            val request = call.receive<AuthRequest>()
            call.respond(synchronized(this@NookStub) { register(request) })
        }
        post("/auth/login") {
            val request = call.receive<AuthRequest>()
            call.respond(synchronized(this@NookStub) { login(request) })
        }
        get("/auth/me") { call.respond(synchronized(this@NookStub) { userOf(call) }) }
        post("/auth/logout") {
            synchronized(this@NookStub) {
                userOf(call)
                sessions.remove(tokenOf(call))
            }
            call.respond(buildJsonObject { put("ok", true) })
        }

        get("/collections") { call.respond(synchronized(this@NookStub) { collectionsOf(userOf(call).id) }) }
        post("/collections") {
            val request = call.receive<CollectionRequest>()
            call.respond(synchronized(this@NookStub) { newCollection(userOf(call).id, request) })
        }
        get("/stats") {
            call.respond(synchronized(this@NookStub) {
                val owner = userOf(call).id
                val mine = items.values.filter { it.owner == owner }.map { it.item }
                Stats(
                    all = mine.count { !it.archived },
                    favorites = mine.count { it.favorite && !it.archived },
                    archived = mine.count { it.archived },
                )
            })
        }

        get("/items") { call.respond(synchronized(this@NookStub) { search(userOf(call).id, call) }) }
        post("/items") {
            val request = call.receive<ItemRequest>()
            call.respond(synchronized(this@NookStub) { save(userOf(call).id, request) })
        }
        put("/items/{id}") {
            val request = call.receive<ItemRequest>()
            call.respond(synchronized(this@NookStub) {
                val stored = ownItem(call)
                stored.item = request.toItem(stored.item.id, stored.item.created_at, stored.bytes != null).copy(
                    attachment_name = stored.item.attachment_name,
                    attachment_type = stored.item.attachment_type,
                    attachment_size = stored.item.attachment_size,
                )
                stored.item
            })
        }
        delete("/items/{id}") {
            synchronized(this@NookStub) { items.remove(ownItem(call).item.id) }
            call.respond(buildJsonObject { put("ok", true) })
        }
        post("/items/{id}/attachment") {
            synchronized(this@NookStub) { ownItem(call) }
            var file: Triple<String, String, ByteArray>? = null
            call.receiveMultipart(formFieldLimit = 64L * 1024 * 1024).forEachPart { part ->
                if (part is PartData.FileItem && part.name == "file") {
                    val type = part.contentType?.withoutParameters()?.toString() ?: "application/octet-stream"
                    file = Triple(part.originalFileName ?: "file", type, part.provider().toByteArray())
                }
                part.dispose()
            }
            val (name, type, bytes) = file ?: throw Fail(HttpStatusCode.BadRequest, "חסר קובץ")
            if (bytes.size > 10 * 1024 * 1024) throw Fail(HttpStatusCode.BadRequest, "הקובץ גדול מ-10MB")
            if (!(type.startsWith("image/") || type == "application/pdf" || type.startsWith("text/"))) {
                throw Fail(HttpStatusCode.BadRequest, "אפשר לצרף תמונות, PDF או טקסט")
            }
            call.respond(synchronized(this@NookStub) {
                val stored = ownItem(call)
                stored.bytes = bytes
                stored.item = stored.item.copy(
                    platform = if (stored.item.url == null) "file" else stored.item.platform,
                    attachment_name = name, attachment_type = type, attachment_size = bytes.size.toLong(),
                    updated_at = Instant.now().toString(),
                )
                stored.item
            })
        }
        get("/items/{id}/attachment") {
            val stored = synchronized(this@NookStub) { ownItem(call) }
            val bytes = stored.bytes ?: throw Fail(HttpStatusCode.NotFound, "לפריט אין קובץ")
            call.respondBytes(bytes, ContentType.parse(stored.item.attachment_type ?: "application/octet-stream"))
        }

        // Sign-in services: plain stand-ins that keep only what the next call needs.
        post("/auth/github") {
            call.receive<JsonObject>()
            val code = UUID.randomUUID().toString()
            synchronized(this@NookStub) { deviceCodes += code }
            call.respond(buildJsonObject {
                put("device_code", code)
                put("user_code", code.take(8).uppercase())
                put("verification_uri", serverOf(call) + "/device")
                put("interval", 5)
            })
        }
        post("/auth/github/poll") {
            val code = call.receive<JsonObject>()["device_code"]?.jsonPrimitive?.content
            if (synchronized(this@NookStub) { code !in deviceCodes }) throw Fail(HttpStatusCode.NotFound, "קוד לא מוכר")
            call.respond(buildJsonObject { put("status", "pending") })
        }
        post("/auth/email/start") {
            val email = call.receive<JsonObject>()["email"]?.jsonPrimitive?.content.orEmpty()
            if (email.isBlank()) throw Fail(HttpStatusCode.BadRequest, "חסר אימייל")
            call.respond(buildJsonObject { put("sent", true); put("email", email) })
        }
        get("/auth/brain") { call.respond(buildJsonObject { put("url", serverOf(call) + "/brain/install") }) }

        // Books: stored by name with their body; the sha is SHA-1 of the body.
        get("/books") {
            call.respond(synchronized(this@NookStub) {
                books.map { (name, body) -> buildJsonObject { put("name", name); put("sha", sha(body)) } }
            })
        }
        get("/books/{name}") { call.respond(synchronized(this@NookStub) { book(bookName(call), bookBody(call)) }) }
        put("/books/{name}") {
            val request = call.receive<JsonObject>()
            val body = request["body"]?.jsonPrimitive?.content ?: throw Fail(HttpStatusCode.BadRequest, "חסר גוף")
            val expected = (request["expected_sha"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            call.respond(synchronized(this@NookStub) {
                val name = bookName(call)
                if (expected != books[name]?.let(::sha)) throw Fail(HttpStatusCode.Conflict, "הספר השתנה מאז שנקרא")
                books[name] = body
                book(name, body)
            })
        }
        post("/dry") {
            val request = call.receive<JsonObject>()
            val content = (request["content"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
            val name = (request["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // What a put of [content] would give, storing nothing.
            call.respond(buildJsonObject {
                put("name", name)
                put("body", content)
                put("sha", sha(content))
            })
        }
        post("/curate") {
            val run = synchronized(this@NookStub) {
                val id = UUID.randomUUID().toString()
                runs[id] = buildJsonObject { put("run_id", id); put("status", "done"); put("books", books.size) }
                id
            }
            call.respond(buildJsonObject { put("run_id", run) })
        }
        get("/curate/{runId}") {
            call.respond(synchronized(this@NookStub) {
                runs[call.parameters["runId"]] ?: throw Fail(HttpStatusCode.NotFound, "הרצה לא מוכרת")
            })
        }
        get("/curate/show/{name}") {
            call.respond(synchronized(this@NookStub) {
                val name = bookName(call)
                val body = bookBody(call)
                val others = books.filterKeys { it != name }
                buildJsonObject {
                    put("name", name)
                    putJsonArray("headings") { body.lines().filter { it.startsWith("#") }.forEach { add(JsonPrimitive(it)) } }
                    putJsonArray("backlinks") { others.filterValues { "[[$name]]" in it }.keys.forEach { add(JsonPrimitive(it)) } }
                    putJsonArray("subsumes") { others.filterValues { it in body }.keys.forEach { add(JsonPrimitive(it)) } }
                }
            })
        }
    }

    private fun register(request: AuthRequest): AuthResponse {
        if (request.email.isBlank() || request.password.isBlank()) throw Fail(HttpStatusCode.BadRequest, "חסרים אימייל או סיסמה")
        if (request.email in accounts) throw Fail(HttpStatusCode.Conflict, "האימייל כבר רשום")
        val account = Account(User(UUID.randomUUID().toString(), request.email, request.name), request.password)
        accounts[request.email] = account
        return session(account.user)
    }

    private fun login(request: AuthRequest): AuthResponse {
        val account = accounts[request.email]
        if (account == null || account.password != request.password) {
            throw Fail(HttpStatusCode.Unauthorized, "אימייל או סיסמה שגויים")
        }
        return session(account.user)
    }

    private fun session(user: User): AuthResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = user.id
        return AuthResponse(user, token)
    }

    private fun tokenOf(call: ApplicationCall) =
        call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()

    private fun userOf(call: ApplicationCall): User {
        val id = sessions[tokenOf(call)] ?: throw Fail(HttpStatusCode.Unauthorized, "נדרשת התחברות")
        return accounts.values.first { it.user.id == id }.user
    }

    private fun serverOf(call: ApplicationCall) = "http://" + (call.request.headers["Host"] ?: "127.0.0.1")

    private fun collectionsOf(owner: String) = collections.values.filter { it.first == owner }.map { (_, collection) ->
        collection.copy(count = items.values.count { it.owner == owner && !it.item.archived && it.item.collection_id == collection.id })
    }

    private fun newCollection(owner: String, request: CollectionRequest): Collection {
        if (request.name.isBlank()) throw Fail(HttpStatusCode.BadRequest, "לאוסף צריך שם")
        val collection = Collection(UUID.randomUUID().toString(), request.name.trim(), request.color)
        collections[collection.id] = owner to collection
        return collection
    }

    private fun save(owner: String, request: ItemRequest): Item {
        val item = request.toItem(UUID.randomUUID().toString(), Instant.now().toString(), false)
        items[item.id] = Stored(owner, created++, item)
        return item
    }

    private fun ownItem(call: ApplicationCall): Stored {
        val owner = userOf(call).id
        return items[call.parameters["id"]]?.takeIf { it.owner == owner }
            ?: throw Fail(HttpStatusCode.NotFound, "הפריט לא נמצא")
    }

    private fun search(owner: String, call: ApplicationCall): SearchResult {
        val started = System.nanoTime()
        val query = call.request.queryParameters
        val filter = { name: String -> query[name].orEmpty() }
        val words = filter("q").lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val matches = items.values.filter {
            val item = it.item
            it.owner == owner && item.archived == (filter("archived") == "true") &&
                (filter("favorite") != "true" || item.favorite) &&
                (filter("collection_id").isEmpty() || item.collection_id == filter("collection_id")) &&
                (filter("platform").isEmpty() || item.platform == filter("platform")) &&
                (filter("tag").isEmpty() || filter("tag") in item.tags)
        }.sortedByDescending { it.order }.map { it.item }
        val ranked = if (words.isEmpty()) matches else matches.map { item ->
            val text = (listOf(item.title, item.content, item.notes) + item.tags).joinToString(" ").lowercase()
            item.copy(score = words.count { it in text }.toDouble() / words.size)
        }.filter { it.score!! > 0 }.sortedByDescending { it.score }
        val page = ranked.drop(filter("offset").toIntOrNull() ?: 0).take(20)
        return SearchResult(page, ranked.size, words.isNotEmpty(), (System.nanoTime() - started) / 1e6)
    }

    private fun bookName(call: ApplicationCall) = call.parameters["name"].orEmpty()

    private fun bookBody(call: ApplicationCall) =
        books[bookName(call)] ?: throw Fail(HttpStatusCode.NotFound, "הספר לא נמצא")

    private fun book(name: String, body: String) = buildJsonObject {
        put("name", name)
        put("body", body)
        put("sha", sha(body))
    }
}

private fun sha(body: String) =
    MessageDigest.getInstance("SHA-1").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }

private fun ItemRequest.toItem(id: String, createdAt: String, hasFile: Boolean) = Item(
    id = id, title = title, content = content, notes = notes, url = url,
    platform = platformOf(url, hasFile), tags = tags, collection_id = collection_id,
    favorite = favorite, archived = archived, created_at = createdAt,
    updated_at = Instant.now().toString(), index_status = "ready",
)

private fun platformOf(url: String?, hasFile: Boolean): String {
    if (url == null) return if (hasFile) "file" else "text"
    val uri = runCatching { URI(url) }.getOrNull()
    val host = uri?.host?.lowercase()?.removePrefix("www.") ?: return "web"
    fun on(domain: String) = host == domain || host.endsWith(".$domain")
    return when {
        on("youtube.com") && uri.path.orEmpty().startsWith("/shorts") -> "shorts"
        on("youtube.com") || on("youtu.be") -> "youtube"
        on("tiktok.com") -> "tiktok"
        on("instagram.com") -> "instagram"
        on("facebook.com") -> "facebook"
        else -> "web"
    }
}
