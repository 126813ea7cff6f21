package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NookApi {
    private val codec: Json = Json
    private val client: HttpClient = HttpClient()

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

}
