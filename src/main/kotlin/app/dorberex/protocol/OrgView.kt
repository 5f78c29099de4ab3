package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Vista de la organización. */
class OrgView(
    val org: String,
    val history: JsonArray,
    val servers: List<OrgServer>,
    val deviceRequests: List<DeviceRequest>,
    /** El sub con el que este dispositivo se identifica en la org. */
    val sub: String,
    val role: String,
    val invites: List<Invite> = emptyList(),
) {
    /**
     * The latest history entry is the current list; an empty history throws.
     */
    val list: JsonObject get() = history.last().jsonObject

    /**
     * Falls back to a fixed label when the list carries no name.
     */
    val name: String get() = list["name"]?.jsonPrimitive?.contentOrNull ?: "organización"

    /** true si el rol llega al rango de admin. */
    val admin: Boolean get() = (ROLE_RANK[role] ?: 0) >= ROLE_RANK.getValue("admin")

    /** Los servidores de la lista que este dispositivo puede usar: todos si es admin o si su persona
     *  tiene servers "*", si no solo aquellos cuyo agentId está en los servers de su persona. */
    fun usable(): List<OrgServer> {
        // No person entry for this sub means no usable servers, even for an admin.
        val myPerson = list["people"]?.jsonArray
            ?.map { it.jsonObject }
            ?.firstOrNull { it["sub"]?.jsonPrimitive?.contentOrNull == sub }
            ?: return emptyList()
        val acl = myPerson["servers"]
        // Only the exact string "*" grants everything; any other primitive grants nothing beyond
        // admin.
        val all = admin || (acl is JsonPrimitive && acl.contentOrNull == "*")
        // An array acl lists allowed agentIds; null entries are skipped.
        val allowed = (acl as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
        // Servers not inList are excluded for everyone, admins included.
        return servers.filter { it.inList && (all || it.agentId in allowed) }
    }
}
