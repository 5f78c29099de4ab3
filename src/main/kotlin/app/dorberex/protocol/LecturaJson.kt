package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// Helpers de lectura tolerante sobre un [JsonObject] crudo.
// Devuelven null / false / 0 en vez de explotar.

internal fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Missing key, non-primitive value or content that isn't a boolean all read as false.
 */
internal fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull == true
/**
 * Missing, fractional or out-of-Int-range values read as 0, the same as a real 0.
 */
internal fun JsonObject.int(k: String): Int = (this[k] as? JsonPrimitive)?.intOrNull ?: 0
