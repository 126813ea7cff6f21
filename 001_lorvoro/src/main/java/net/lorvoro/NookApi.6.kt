package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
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

// Client for the Nook server API.
class NookApi(baseUrl: String) {
    private val codec: Json = Json
    private val client = HttpClient {
        install(ContentNegotiation) { json(codec) }
        expectSuccess = false  // error bodies are parsed here to read the server's detail message
    }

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

}
