package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject

/**
 * Una solicitud de vinculación de un dispositivo.
 * `raw` es el payload tal cual llegó.
 */
data class DeviceRequest(
    val id: String,
    val sub: String,
    val email: String,
    val name: String?,
    val deviceName: String,
    val raw: JsonObject,
)
