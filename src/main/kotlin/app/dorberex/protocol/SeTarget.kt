package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A server to unlock, identified by [agentId]; [name] is the display label.
 * [rpc] sends a request to that server.
 */
class SeTarget(
    val agentId: String,
    val name: String,
    val rpc: suspend (method: String, params: JsonObject) -> JsonElement,
    /** Optional confirmation step for the previous key. */
    val confirmOld: (suspend () -> Unit)? = null,
)
