package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The launch permission: whether a person may open shells and agents on a server,
 * read from the `launch` field of their entry in the org's people.
 */
object Launch {
    /** The message for a denied launch. */
    const val DENIED = "abrir shells y agentes en este servidor lo habilita un admin"

    /** The denial message naming the [server]. */
    fun deniedText(server: String): String =
        "Abrir shells y agentes en $server lo habilita un admin."

    /** The explanation of the permission for admins. */
    const val ADMIN_HINT =
        "Un miembro sin esto usa solo las sesiones que le compartan: una shell o un " +
            "agente nuevo llegan a todo el servidor. Hasta que lo habilites, no abre " +
            "ninguno. Usar una sesión es controlar ese agente, que puede correr " +
            "comandos en el servidor."

    /** Warning message when the server does not apply the permission yet. */
    const val OLD_SERVER = "este servidor todavía no aplica el permiso: se actualiza solo en unas horas"

    /**
     * Whether the server applies the permission: `null` when there is no `me` object,
     * true when `me.launch` is a boolean, false otherwise.
     */
    fun supported(orgStatus: JsonElement?): Boolean? {
        // Anything that is not an object with a `me` object gives null, meaning support is unknown
        // rather than absent.
        val me = (orgStatus as? JsonObject)?.get("me") as? JsonObject ?: return null
        return (me["launch"] as? JsonPrimitive)?.let {
            // A missing or null `launch` reads as false; a quoted "true" or "false" string also
            // counts as supported.
            it.contentOrNull == "true" || it.contentOrNull == "false"
        } ?: false
    }

    /** [launch] grants [agentId]: either `"*"` or an array listing the agent id. */
    fun grants(launch: JsonElement?, agentId: String): Boolean = when (launch) {
        is JsonPrimitive -> launch.contentOrNull == "*"
        is JsonArray -> launch.any { (it as? JsonPrimitive)?.contentOrNull == agentId }
        else -> false
    }

    /**
     * Whether [role] may launch on [agentId]. Unknown roles and servers outside the org
     * are allowed; admins and owners always, members only when granted.
     */
    fun allowed(
        role: String?,
        launch: JsonElement?,
        orgServers: Collection<String>?,
        agentId: String,
    ): Boolean = when {
        // The order matters: servers outside the org are allowed before the role is checked, so
        // even a role that is not listed passes there.
        role == null -> true
        // A null server list skips this check instead of treating every server as outside.
        orgServers != null && agentId !in orgServers -> true
        role == "admin" || role == "owner" -> true
        // A member with no `launch` value is denied.
        role == "member" -> grants(launch, agentId)
        else -> false
    }

    /** [allowed] from an org view, finding my own entry among its people by `sub`. */
    fun allowed(view: OrgView?, agentId: String): Boolean {
        if (view == null) return true
        // If `people` is missing or has no entry for my `sub`, the launch value is null, which
        // denies a member.
        val me = view.list["people"]?.jsonArray
            ?.map { it.jsonObject }
            ?.firstOrNull { it["sub"]?.jsonPrimitive?.contentOrNull == view.sub }
        // The server list is never null here, so servers outside the org are always allowed.
        return allowed(view.role, me?.get("launch"), view.servers.map { it.agentId }, agentId)
    }

    /** Whether the person [p] may launch on [agentId]. */
    fun has(p: TeamPerson, agentId: String): Boolean = when (p.role) {
        "member" -> p.launchAll || agentId in p.launch
        "admin", "owner" -> true
        else -> false
    }

    /** Only members have servers to pick. */
    fun picks(p: TeamPerson): Boolean = p.role == "member"

    /** Describes where [p] may launch, using [names] for the servers (or the first 8 chars of the id). */
    fun label(p: TeamPerson, names: Map<String, String>): String = when (p.role) {
        "admin", "owner" -> "siempre (admin)"
        "member" -> when {
            // `launchAll` wins over the list, as in [has].
            p.launchAll -> "en todos sus servidores"
            p.launch.isEmpty() -> "en ningún servidor"
            else -> "en " + p.launch.joinToString(", ") { names[it] ?: it.take(8) }
        }
        else -> "nunca (lector)"
    }
}
