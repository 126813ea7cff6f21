package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NookApi(
    baseUrl: String,
    private val token: String,
    engine: HttpClientEngine = CIO.create(),
) {
    /**
     * Strips trailing slashes so joining with paths like "/items" never yields a double slash.
     */
    private val base = baseUrl.trimEnd('/')

    private val codec = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val client = HttpClient(engine) {
        install(ContentNegotiation) { json(codec) }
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
}
