package app.dorberex.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Clock

/**
 * Unknown fields in hub responses are ignored instead of failing decoding.
 */
internal val json = Json { ignoreUnknownKeys = true }

/** Orden canónico de roles por capability (reader=0 … owner=3). */
val ROLE_RANK = mapOf("reader" to 0, "member" to 1, "admin" to 2, "owner" to 3)

/**
 * Canonicalización JSON simplificada: claves ordenadas, sin espacios; strings con
 * escape JSON y el resto de primitivos con su contenido tal cual.
 */
fun canonical(e: JsonElement): String = when (e) {
    is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") {
        // Keys are written through JsonPrimitive so they get the same quoting and escaping as
        // string values.
        JsonPrimitive(it).toString() + ":" + canonical(e.getValue(it))
    }
    is JsonArray -> e.joinToString(",", "[", "]") { canonical(it) }
    is JsonNull -> "null"
    is JsonPrimitive -> if (e.isString) e.toString() else e.content
}

/**
 * Missing key or JSON null is a 502; an object or array under k throws from jsonPrimitive instead.
 */
private fun JsonObject.str(k: String): String =
    this[k]?.jsonPrimitive?.contentOrNull ?: throw OrgException("respuesta del hub sin '$k'", 502)

internal fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()
