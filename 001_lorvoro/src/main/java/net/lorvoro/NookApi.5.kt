package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NookApi(
    /** The bearer token; cleared to "" on logout. */
    var token: String,
    private val codec: Json,
    private val client: HttpClient,
) {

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
}
