package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// The delete and attach requests build a request, send it and read the answer or the error.
// Members declared with the rest of the class and used here:
//   private fun HttpRequestBuilder.authorize()
//   private fun endpoint(path: String): String

/**
 * Thin client over the nook REST API.
 */
class NookApi(private val baseUrl: String) {

    /**
     * Unknown keys are ignored, so extra fields in an answer do not break decoding into Item.
     */
    private val codec: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * With expectSuccess off, non-2xx answers return normally, so each call checks the status and
     * throws NookException itself.
     */
    private val client: HttpClient = HttpClient { expectSuccess = false }

    suspend fun delete(id: String) {
        val res = client.request(endpoint("/items/$id")) {
            method = HttpMethod.Delete
            authorize()
        }
        if (!res.status.isSuccess()) {
            val raw = res.bodyAsText()
            // The error body may be empty, non-JSON, not an object or lack "detail"; any of these
            // yields null, which selects the fallback message.
            val detail = runCatching {
                codec.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.content
            }.getOrNull()
            throw NookException(res.status.value, detail ?: "הפעולה נכשלה (${res.status.value})")
        }
        // The answer must be a JSON object; its content is not used.
        res.body<JsonObject>()
    }

    suspend fun attach(id: String, attachment: Attachment): Item {
        val res = client.request(endpoint("/items/$id/attachment")) {
            method = HttpMethod.Post
            setBody(MultiPartFormDataContent(
                formData {
                    // The file part carries its own content type and filename; the label goes as a
                    // plain form field.
                    append("file", attachment.bytes, Headers.build {
                        append(HttpHeaders.ContentType, attachment.mime)
                        append(HttpHeaders.ContentDisposition, "filename=\"${attachment.filename}\"")
                    })
                    append("label", attachment.label)
                }
            ))
            // Authorization is applied after the body is set, inside the same request builder.
            authorize()
        }
        if (!res.status.isSuccess()) {
            // Any failed upload gets this fixed message; the server body is not read, unlike
            // delete.
            throw NookException(res.status.value, "שמירת הקובץ נכשלה. תמונות, PDF או טקסט, עד 10MB.")
        }
        return res.body<Item>()
    }

}
