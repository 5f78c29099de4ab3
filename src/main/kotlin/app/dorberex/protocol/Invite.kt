package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** One invite row: a pending or used enrollment offer. */
data class Invite(
    val id: String,
    val email: String,
    val role: String,
    val servers: JsonElement?,
    val exp: Long,
    val accepted: JsonObject?,
) {
    /** Who accepted it (name when present, else email), or null if pending. */
    val acceptedName: String?
        get() = accepted?.get("name")?.jsonPrimitive?.contentOrNull
            ?: accepted?.get("email")?.jsonPrimitive?.contentOrNull

    /** The name of the device that accepted it, when known. */
    val acceptedDevice: String?
        get() = (accepted?.get("device") as? JsonObject)
            ?.get("name")?.jsonPrimitive?.contentOrNull
}
