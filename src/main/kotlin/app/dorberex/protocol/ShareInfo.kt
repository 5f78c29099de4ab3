package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Per-session sharing state. Built by [of] only for entries that carry `access`. */
data class ShareInfo(
    val owner: String?,
    val access: String?,
    val shares: Map<String, String>,
    val team: String?,
) {
    /** Copy with the entry's shares and team merged in; owner and access are kept. */
    fun updated(entry: JsonElement): ShareInfo {
        val o = entry as? JsonObject ?: return this
        // Shares are replaced wholesale when present; entries whose value is not a primitive or is
        // JSON null are dropped.
        val shares = ((o["shares"] as? JsonObject)?.entries
            ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
            ?.toMap()) ?: shares
        // Unlike shares, a missing or null team is not kept: it clears the current team.
        val team = (o["team"] as? JsonPrimitive)?.contentOrNull
        return copy(shares = shares, team = team)
    }

    companion object {
        /** Parses the share fields of an entry; null when it has no `access`. */
        fun of(o: JsonObject): ShareInfo? {
            // A JSON null access still counts as present, yielding a ShareInfo whose access is
            // null.
            if (o["access"] == null) return null
            val shares = ((o["shares"] as? JsonObject)?.entries
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
                ?.toMap()) ?: emptyMap()
            return ShareInfo(
                owner = o.string("owner"),
                access = o.string("access"),
                shares = shares,
                team = o.string("team"),
            )
        }

        private fun JsonObject.string(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    }
}
