package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * HTTP gateway to the NOOK server. Non-2xx responses surface as
 * [NookException] carrying the server's `detail` when it has one.
 */
class NookApi(
    /** Server origin, e.g. `http://203.0.113.5:5000`. */
    var serverUrl: String,
) {
    /** Bearer token; only sent when not blank. */
    var token: String = ""

    /** JSON codec that ignores unknown fields. */
    private val codec = Json { ignoreUnknownKeys = true }

    /** Shared HTTP client with the JSON content negotiation installed once. */
    private val client = HttpClient {
        install(ContentNegotiation) {
            // The same lenient codec decodes responses and parses error details, so both ignore
            // unknown fields.
            json(this@NookApi.codec)
        }
        // With this off, non-2xx replies return normally instead of throwing, so the isSuccess
        // check of each call decides.
        expectSuccess = false
        install(HttpTimeout) {
            // Covers the whole call, including the body, while the connect limit covers only
            // opening the connection.
            requestTimeoutMillis = 25_000
            connectTimeoutMillis = 10_000
        }
    }

    /** Attaches the required client marker and, when set, the bearer token. */
    private fun authorize(builder: HttpRequestBuilder) {
        builder.header("X-Nook-Client", "1")
        // A blank token sends no Authorization header at all rather than an empty bearer value.
        if (token.isNotBlank()) {
            builder.bearerAuth(token)
        }
    }

    /** The same as [authorize], in the receiver form that most requests call. */
    @JvmName("authorizeBuilder")
    private fun HttpRequestBuilder.authorize() = authorize(this)

    /** Full URL for [path] under `/api`, ignoring trailing slashes of the origin. */
    private fun endpoint(path: String): String = serverUrl.trimEnd('/') + "/api" + path

    /**
     * Sends [payload] (serialized as JSON when non-null) to `/api` + [path] with
     * [verb], decodes the body into [T], and returns it. Any non-2xx status is
     * mapped to a [NookException] whose message is the server's `detail`, or a
     * generic failure message with the status code.
     */
    private suspend inline fun <reified T> call(
        path: String,
        verb: HttpMethod = HttpMethod.Get,
        payload: Any? = null,
    ): T {
        val url = endpoint(path)
        return client.request(url) {
            method = verb
            authorize(this)
            // With no payload, no body or JSON content type is set, so plain GET requests go out
            // without one.
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        }.also { response ->
            if (!response.status.isSuccess()) {
                // The body is read as text before decoding into T, so a failed call never attempts
                // to deserialize an error payload as the success type.
                val raw = response.bodyAsText()
                // Error bodies may be empty, plain text, or JSON without a string `detail`; any
                // parse or cast failure yields null instead of masking the HTTP error.
                val detail = runCatching {
                    codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
                }.getOrNull()
                // Fallback when the body carries no readable detail; the message includes the
                // numeric status.
                throw NookException(response.status.value, detail ?: "הפעולה נכשלה (${response.status.value})")
            }
        }.body()
    }

    suspend fun register(email: String, password: String, name: String): AuthResponse {
        val response = client.request(endpoint("/auth/register")) {
            method = HttpMethod.Post
            authorize(this)
            contentType(ContentType.Application.Json)
            setBody<Any>(AuthRequest(email, password, name))
        }
        if (response.status.isSuccess()) return response.body<AuthResponse>()

        // Failed reply: use the server's "detail" text when it can be read
        val raw = response.bodyAsText()
        // Any parse failure (non-JSON body, top level not an object, "detail" not a primitive)
        // yields null rather than throwing, so the fallback message below is used instead.
        val message = runCatching {
            codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        // The HTTP status code is passed along whether or not a server detail was found.
        throw NookException(
            response.status.value,
            message ?: ("\u05d4\u05e4\u05e2\u05d5\u05dc\u05d4 \u05e0\u05db\u05e9\u05dc\u05d4 (" + response.status.value + ")"),
        )
    }

    suspend fun login(email: String, password: String): AuthResponse {
        val r = client.request(endpoint("/auth/login")) {
            method = HttpMethod.Post
            authorize()
            contentType(ContentType.Application.Json)
            // The explicit type argument skips reified type lookup, so serialization uses the
            // runtime class of AuthRequest.
            setBody<Any>(AuthRequest(email = email, password = password))
        }
        if (r.status.isSuccess()) return r.body()
        val text = r.bodyAsText()
        // Error bodies are expected to be a JSON object with a "detail" field. Any parse failure,
        // a non-object body, or a missing or null field yields null rather than throwing.
        val detail = runCatching { codec.parseToJsonElement(text).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
        // Without a server detail, a fallback message that includes the numeric status is used.
        throw NookException(r.status.value, detail ?: "הפעולה נכשלה (${r.status.value})")
    }

    /** GitHub device-flow login. The caller polls [pollGithubAuth]. */
    suspend fun startGithubAuth(brainRepo: String): DeviceStart =
        post("/auth/github", buildJsonObject { put("brain_repo", brainRepo) })

    suspend fun pollGithubAuth(deviceCode: String): DevicePoll =
        post("/auth/github/poll", buildJsonObject { put("device_code", deviceCode) })

    /** Email login/signup link (Supabase magic link). */
    suspend fun emailLogin(email: String, brainRepo: String): EmailStart =
        post("/auth/email/start", buildJsonObject {
            put("email", email); put("brain_repo", brainRepo)
        })

    suspend fun listBooks(): List<BookSummary> = get("/books")

    /**
     * name is inserted into the path as is, with no escaping.
     */
    suspend fun getBook(name: String): BookDetail = get("/books/$name")

    suspend fun putBook(
        name: String, body: String, expectedSha: String?,
        jwt: String, brainRepo: String, persona: String?,
    ): BookDetail {
        val payload = buildJsonObject {
            put("body", body)
            // expected_sha is always present; an explicit JSON null is sent when no sha is known,
            // rather than omitting the key.
            put("expected_sha", expectedSha?.let { JsonPrimitive(it) } ?: JsonNull)
            put("brain_repo", brainRepo)
            // persona is omitted entirely when null, unlike expected_sha.
            if (persona != null) put("persona", persona)
        }
        return request("/books/$name", HttpMethod.Put, payload, jwt = jwt)
    }

    suspend fun dry(content: String?, name: String?): DryResponse = post(
        "/dry",
        buildJsonObject {
            // Both keys are always sent, as JSON null when absent.
            put("content", content?.let { JsonPrimitive(it) } ?: JsonNull)
            put("name", name?.let { JsonPrimitive(it) } ?: JsonNull)
        },
    )

    /** Trigger a capture run. The backend authorizes against the caller's own
     *  brain repo, so no client-supplied repo is sent. */
    suspend fun curate(jwt: String): CurateStart =
        request("/curate", HttpMethod.Post, buildJsonObject {}, jwt = jwt)

    suspend fun curateStatus(runId: String): CurateStatus = get("/curate/$runId")

    /** Subsume + backlinks + heading structure for one book. */
    suspend fun curateShow(name: String): CurateShow = get("/curate/show/$name")

    /** Fresh GitHub App install URL for the caller's brain repo (connect/rebind),
     *  returned when the caller has no connection yet (new sign-in). */
    suspend fun authorizeBrain(jwt: String): AuthorizeBrain =
        request<AuthorizeBrain, Any>("/auth/brain", HttpMethod.Get, jwt = jwt)

    /** Current logged-in user. Throws [NookException] on a non-success status. */
    suspend fun me(): User = get("/auth/me")

    suspend fun health(): Health = get("/health")

    // MARK: - transport

    private suspend inline fun <reified T> get(path: String): T =
        request<T, Any>(path, HttpMethod.Get)

    /**
     * B is reified so the JSON plugin can serialize the body by its static type.
     */
    private suspend inline fun <reified T, reified B : Any> post(path: String, body: B): T =
        request(path, HttpMethod.Post, body)

    private suspend inline fun <reified T, reified B : Any> request(
        path: String,
        method: HttpMethod,
        body: B? = null,
        jwt: String? = null,
    ): T {
        val response = client.request(endpoint(path)) {
            this.method = method
            authorize()
            // When jwt is given it is sent after authorize(), so both may add an Authorization
            // header for the same request.
            jwt?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Content-Type is set only when a body exists, so GET requests carry no JSON header.
            body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }
        val status = response.status
        // On a 2xx the body is decoded straight into T by the installed JSON content negotiation;
        // a body that does not match T throws from here rather than becoming a NookException.
        if (status.isSuccess()) return response.body()
        // Surface the backend's `detail` message, falling back to the status code.
        val text = response.bodyAsText()
        // Any non-JSON body, a non-object root or a non-primitive detail makes this null, so the
        // fallback message with the numeric status is used instead.
        val detail = runCatching {
            val el = codec.parseToJsonElement(text)
            el.jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        throw NookException(
            status.value,
            detail ?: "הפעולה נכשלה (${status.value})",
        )
    }

    // --- Internals ---

    /** Throws [NookException] for a non-2xx response, carrying the server's `detail` message. */
    private suspend fun HttpResponse.ensureOk() {
        if (status.isSuccess()) return
        // A body that is not JSON, not an object, or lacks `detail` yields null instead of masking
        // the HTTP error.
        val detail = runCatching {
            codec.parseToJsonElement(bodyAsText()).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        // Without a server `detail`, the fallback message embeds the status code, e.g. 503.
        throw NookException(status.value, detail ?: "הפעולה נכשלה (${status.value})")
    }

    // --- Auth ---

    /** Logs out the current token on the server, then clears it locally. */
    suspend fun logout() {
        // Sends the current token, so it must be called before the token is cleared.
        val r = client.post(endpoint("/auth/logout")) { authorize() }
        r.ensureOk()
        // The response body is read but not used.
        r.body<JsonObject>()
        // Runs only after the server accepts the logout; if ensureOk or body parsing throws, the
        // token is kept.
        token = ""
    }

    // --- Collections ---

    suspend fun collections(): List<Collection> =
        client.get(endpoint("/collections")) { authorize() }.apply { ensureOk() }.body()

// region collections

    /** Creates a new collection. */
    suspend fun newCollection(name: String): Collection {
        val response = client.post(endpoint("/collections")) {
            authorize(this)
            contentType(ContentType.Application.Json)
            setBody<Any>(CollectionRequest(name))
        }
        // On success the body is deserialized as Collection, inferred from the return type.
        if (response.status.isSuccess()) return response.body()
        val raw = response.bodyAsText()
        // A non-JSON body, a non-object root, or a "detail" that is an object or array makes this
        // throw; runCatching turns that into null so the fallback message is used.
        val detail = runCatching {
            codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        // The fallback message embeds the HTTP status code, e.g. 409, when the server sent no
        // readable detail.
        throw NookException(response.status.value, detail ?: "הפעולה נכשלה (${response.status.value})")
    }

// endregion

    suspend fun stats(): Stats {
        val builder = HttpRequestBuilder()
        builder.url(endpoint("/stats"))
        builder.method = HttpMethod.Get
        builder.authorize()
        // Executing the statement directly keeps the response readable on failure, so the status
        // can be checked before deciding how to read the body.
        val resp = HttpStatement(builder, client).execute()
        if (resp.status.isSuccess()) return resp.body()
        // Failed responses carry their message in the "detail" field of a JSON object.
        val raw = resp.bodyAsText()
        // If the body is not JSON, not an object, or "detail" is not a primitive, parsing fails or
        // yields null, and the fallback message with the status code is used instead.
        val message = runCatching {
            codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        throw NookException(
            resp.status.value,
            message ?: "\u05d4\u05e4\u05e2\u05d5\u05dc\u05d4 \u05e0\u05db\u05e9\u05dc\u05d4 (${resp.status.value})"
        )
    }

    suspend fun search(
        q: String = "", collection: String = "", platform: String = "",
        favorites: Boolean = false, archived: Boolean = false, tag: String = "", offset: Int = 0,
    ): SearchResult {
        // Every parameter is always sent, empty strings included, so an unset filter arrives as an
        // empty value rather than being left out.
        val query = listOf(
            "q" to q, "collection_id" to collection, "platform" to platform,
            "favorite" to favorites.toString(), "archived" to archived.toString(),
            "tag" to tag, "offset" to offset.toString(),
        ).formUrlEncode()
        val response = client.request(endpoint("/items?$query")) {
            method = HttpMethod.Get
            authorize()
        }
        if (response.status.isSuccess()) return response.body()
        // Use the server's "detail" message when the error body has one.
        val raw = response.bodyAsText()
        // Any parse failure yields null: a non-JSON body, a non-object, or a "detail" that is not
        // a primitive.
        val detail = try {
            codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
        } catch (e: Throwable) {
            null
        }
        // Without a detail, the message falls back to a fixed text carrying the status code.
        throw NookException(response.status.value, detail ?: "הפעולה נכשלה (${response.status.value})")
    }

    suspend fun save(item: ItemRequest): Item {
        val response = client.post(endpoint("/items")) {
            authorize()
            contentType(ContentType.Application.Json)
            // The explicit Any type makes the serializer be chosen from the runtime class of item.
            setBody<Any>(item)
        }
        // Only 2xx responses are decoded as Item; everything else becomes NookException.
        if (response.status.isSuccess()) return response.body()

        // Prefer the server's "detail" message; fall back to a generic one with the status code.
        val detail = runCatching {
            // Any failure here (empty body, non-JSON text, a JSON array, or "detail" missing or
            // not a primitive) falls through to the fallback message, so a malformed error body
            // never hides the status code.
            codec.parseToJsonElement(response.bodyAsText())
                .jsonObject["detail"]
                ?.jsonPrimitive
                ?.content
        }.getOrNull() ?: "הפעולה נכשלה (${response.status.value})"
        throw NookException(response.status.value, detail)
    }


    /** Sends [item] as the new state of the item [id]; a failed response becomes a [NookException]. */
    suspend fun update(
        id: String,
        item: ItemRequest,
    ): Item {
        val response: HttpResponse =
            client.put(endpoint("/items/$id")) {
                authorize(this)
                contentType(ContentType.Application.Json)
                setBody<Any>(item)
            }
        if (response.status.isSuccess()) return response.body()
        // The body is read as text only after the success check, since a successful body was
        // already consumed.
        val raw = response.bodyAsText()
        val detail =
            runCatching {
                val obj = codec.parseToJsonElement(raw).jsonObject
                obj["detail"]?.jsonPrimitive?.content
            }.getOrNull()
        // Prefers the server's "detail" text; when that is absent or unreadable, a fixed Hebrew
        // fallback carrying the numeric status is used instead.
        throw NookException(response.status.value, detail ?: "הפעולה נכשלה (${response.status.value})")
    }

    // The delete and attach requests build a request, send it and read the answer or the error.
    suspend fun delete(id: String) {
        val res = client.request(endpoint("/items/$id")) {
            method = HttpMethod.Delete
            authorize()
        }
        if (!res.status.isSuccess()) {
            val raw = res.bodyAsText()
            // The error body may be empty, non-JSON, not an object or lack "detail"; any of these
            // yields null, which selects the fallback message.
            val detail = runCatching {
                codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
            }.getOrNull()
            throw NookException(res.status.value, detail ?: "הפעולה נכשלה (${res.status.value})")
        }
        // The answer must be a JSON object; its content is not used.
        res.body<JsonObject>()
    }

    suspend fun attach(id: String, attachment: Attachment): Item {
        val res = client.request(endpoint("/items/$id/attachment")) {
            method = HttpMethod.Post
            setBody(MultiPartFormDataContent(
                formData {
                    // The file part carries its own content type and filename; the label goes as a
                    // plain form field.
                    attachPart(attachment)
                    append("label", attachment.name)
                }
            ))
            // Authorization is applied after the body is set, inside the same request builder.
            authorize()
        }
        if (!res.status.isSuccess()) {
            // Any failed upload gets this fixed message; the server body is not read, unlike
            // delete.
            throw NookException(res.status.value, "שמירת הקובץ נכשלה. תמונות, PDF או טקסט, עד 10MB.")
        }
        return res.body<Item>()
    }

    suspend fun download(id: String): ByteArray {
        val resp = client.request {
            url(endpoint("/items/$id/attachment"))
            method = HttpMethod.Get
            authorize()
        }
        // A 2xx response returns the raw attachment bytes; any other status falls through and is
        // turned into a NookException.
        if (resp.status.isSuccess()) return resp.body()
        val raw = resp.bodyAsText()
        // The error body is expected to carry a "detail" message; fall back to a generic one.
        val detail = runCatching {
            codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        throw NookException(resp.status.value, detail ?: "הפעולה נכשלה (${resp.status.value})")
    }

    fun close() = client.close()

    private fun FormBuilder.attachPart(att: Attachment) {
        // The parts go in a multipart form under the field name "file".
        val bytes = att.bytes
        append("file", bytes, Headers.build {
            append(HttpHeaders.ContentType, att.mime)
            // Quotes and line breaks are stripped so the name cannot break the header.
            append(
                HttpHeaders.ContentDisposition,
                "filename=\"${att.name.replace("\"", "").replace("\r", "").replace("\n", "")}\""
            )
        })
    }
}
