package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.call.body
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NookApi {
    private val codec = Json {
        // Unknown keys are ignored, so extra server fields never fail decoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val client = HttpClient {
        install(ContentNegotiation) { json(codec) }
        install(HttpTimeout) {
            // Covers the whole call, including the body, while the connect limit covers only
            // opening the connection.
            requestTimeoutMillis = 25_000
            connectTimeoutMillis = 10_000
        }
    }

    suspend fun download(id: String): ByteArray {
        val resp = client.request {
            url(endpoint("/items/$id/attachment"))
            method = HttpMethod.Get
            authorize()
        }
        // A 2xx response returns the raw attachment bytes; any other status falls through and is
        // turned into a NookException.
        if (resp.status.isSuccess()) return resp.body()
        val raw = resp.bodyAsText()
        // The error body is expected to carry a "detail" message; fall back to a generic one.
        val detail = runCatching {
            codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        throw NookException(resp.status.value, detail ?: "הפעולה נכשלה (${resp.status.value})")
    }

    fun close() = client.close()

    private fun FormBuilder.attachPart(att: Attachment) {
        // The parts go in a multipart form under the field name "file".
        val bytes = att.bytes
        append("file", bytes, Headers.build {
            append(HttpHeaders.ContentType, att.mime)
            // Quotes and line breaks are stripped so the name cannot break the header.
            append(
                HttpHeaders.ContentDisposition,
                "filename=\"${att.name.replace("\"", "").replace("\r", "").replace("\n", "")}\""
            )
        })
    }
}
