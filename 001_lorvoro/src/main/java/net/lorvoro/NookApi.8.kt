package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.formUrlEncode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NookApi {

    private val codec = Json {
        // Response fields the models do not declare are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    private val client = HttpClient {
        // Non-2xx responses must not throw here, so search can read the error body and raise
        // NookException itself.
        expectSuccess = false
        install(ContentNegotiation) { json(codec) }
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
}
