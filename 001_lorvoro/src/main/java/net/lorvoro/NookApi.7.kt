package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Base URL and admin token are read through providers on every call, so changes take effect
 * without rebuilding this object.
 */
class NookApi(
    private val client: HttpClient,
    private val codec: Json,
    private val baseUrlProvider: () -> String,
    private val adminTokenProvider: () -> String,
) {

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
}
