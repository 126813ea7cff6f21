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

class NookApi {
    private val codec = Json {
        // Extra fields in server replies are dropped rather than failing decoding.
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(codec) }
        // With this off, non-2xx replies return normally instead of throwing, so the isSuccess
        // check below decides.
        expectSuccess = false  // status codes are checked by hand
    }

    suspend fun register(email: String, password: String, name: String): AuthResponse {
        val payload: Any = AuthRequest(email, password, name)
        val response = client.request(endpoint("/auth/register")) {
            method = HttpMethod.Post
            authorize(this)
            contentType(ContentType.Application.Json)
            setBody(payload)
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
}
