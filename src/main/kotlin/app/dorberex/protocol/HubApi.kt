/*
 * Signs JSON payloads with the device signing seed and posts them to the hub. request builds the
 * envelope: the encoded public key, timestamp, payload and a signature over a string joining path,
 * timestamp and canonical payload. post sends that envelope stamped with the current time and
 * raises OrgException on any non-2xx status.
 */
package app.dorberex.protocol

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * HTTP client for the org hub: each body is wrapped in a request envelope signed with the
 * device key.
 */
class HubApi(private val http: HttpClient, private val keys: DeviceKeys) {

    private val signPublic: String = b64u(keys.signPublic)

    fun request(path: String, payload: JsonObject, ts: Long): JsonObject {
        // Putting path and ts in the signed string ties each signature to one endpoint and
        // timestamp.
        val msg = "dorberex-api|$path|$ts|${canonical(payload)}"
        val sig = Crypto.ed25519Sign(keys.signSeed, msg.encodeToByteArray())
        return buildJsonObject {
            put("signPublic", signPublic)
            put("ts", ts)
            put("payload", payload)
            put("sig", b64u(sig))
        }
    }

    suspend fun post(path: String, payload: JsonObject, setup: HttpRequestBuilder.() -> Unit = {}): JsonObject {
        val url = Hub.allowed + path
        val res: HttpResponse = http.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request(path, payload, nowMs()).toString())
            // setup runs last, so callers can add headers or override the body or content type set
            // above.
            setup()
        }
        // An empty or non-JSON body becomes an empty object, so a failed parse never hides the
        // HTTP status.
        val body = runCatching {
            json.parseToJsonElement(res.bodyAsText()).jsonObject
        }.getOrDefault(JsonObject(emptyMap()))
        if (res.status.value !in 200..299) {
            // Without an "error" field, a 503 reply gives the message "HTTP 503".
            throw OrgException(body["error"]?.jsonPrimitive?.contentOrNull ?: "HTTP ${res.status.value}",
                status = res.status.value, code = body["code"]?.jsonPrimitive?.contentOrNull)
        }
        return body
    }
}
