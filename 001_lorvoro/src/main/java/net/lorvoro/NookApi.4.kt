package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// HTTP client for the backend API.
class NookApi(
    private val baseUrl: String,
    // Optional engine override; null uses the client's default engine.
    engine: HttpClientEngine? = null,
) {
    private val codec: Json = NookJson

    /**
     * Each NookApi owns its own HttpClient built from the same config, with or without the
     * supplied engine.
     */
    private val client: HttpClient = run {
        if (engine != null) HttpClient(engine) { defaultConfig() }
        else HttpClient { defaultConfig() }
    }

    private fun io.ktor.client.HttpClientConfig<*>.defaultConfig() {
        // With this off, non-2xx responses reach request() instead of throwing inside the client,
        // so the detail message can be read.
        expectSuccess = false  // we branch on non-2xx ourselves
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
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
}
