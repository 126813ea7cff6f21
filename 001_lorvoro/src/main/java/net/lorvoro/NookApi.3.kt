package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** REST client for the Nook backend. */
class NookApi {
    /**
     * Unknown response fields are ignored, so new server fields don't break decoding.
     * Default-valued and null properties are left out of request bodies.
     */
    private val codec = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    private val client = HttpClient {
        install(ContentNegotiation) { json(codec) }
        // Non-2xx responses are handled by the callers, which read the error detail themselves.
        expectSuccess = false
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

}
