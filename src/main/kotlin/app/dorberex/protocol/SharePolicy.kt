/*
 * Reads the team share policy from the `policy` object inside the given JSON, defaulting each
 * field to owner, use or private.
 */
package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Team share policy. */
data class SharePolicy(
    val share: String = "owner",
    val maxLevel: String = "use",
    val newSessions: String = "private",
) {
    companion object {
        fun of(list: JsonObject?): SharePolicy {
            // A null argument or a non-object `policy` gives all defaults.
            val p = list?.get("policy") as? JsonObject ?: return SharePolicy()
            return SharePolicy(
                p.stringOr("share", "owner"),
                p.stringOr("maxLevel", "use"),
                p.stringOr("newSessions", "private"),
            )
        }

        /**
         * JSON null falls back to the default, but an array or object value makes jsonPrimitive
         * throw.
         */
        private fun JsonObject.stringOr(k: String, d: String): String =
            this[k]?.jsonPrimitive?.contentOrNull ?: d
    }
}
