package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
