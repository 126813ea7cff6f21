package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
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

/**
 * HTTP gateway to the NOOK server. Non-2xx responses surface as
 * [NookException] carrying the server's `detail` when it has one.
 */
class NookApi(
    /** Server origin, e.g. `http://203.0.113.5:5000`. */
    serverUrl: String,
) {
    /** Server origin, e.g. `http://203.0.113.5:5000`. */
    var serverUrl: String = serverUrl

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
    }

    /** Attaches the required client marker and, when set, the bearer token. */
    private fun authorize(builder: HttpRequestBuilder) {
        builder.header("X-Nook-Client", "1")
        // A blank token sends no Authorization header at all rather than an empty bearer value.
        if (token.isNotBlank()) {
            builder.bearerAuth(token)
        }
    }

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

}
