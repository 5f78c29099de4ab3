package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Compartir sesiones entre personas: quién comparte, con quién, cómo se llama un nivel y la
 * etiqueta del chip.
 */
object Sharing {

    /** Niveles de compartir en orden de acceso: valor + etiqueta. */
    val LEVELS: List<Pair<String?, String>> = listOf(
        null to "Sin acceso",
        "view" to "Puede ver",
        "use" to "Puede usar",
    )

    private fun isAdmin(role: String): Boolean = role == "admin" || role == "owner"

    /**
     * ¿Puede esta persona compartir la sesión? Debe tener acceso a ella; el admin comparte
     * cualquiera, el dueño solo si la política dice share = "owner".
     */
    fun canShare(view: OrgView?, info: ShareInfo?): Boolean {
        // A null access means the viewer cannot reach the session, so even an admin cannot share
        // it.
        if (view == null || info == null || info.access == null) return false
        if (isAdmin(view.role)) return true
        // Outside admin roles, only the session's owner may share, and only when the policy value
        // is exactly "owner"; any other value denies.
        return info.owner == view.sub && SharePolicy.of(view.list).share == "owner"
    }

    /** Niveles elegibles: sin ser admin y con política de máximo "view", se quita "use". */
    fun levels(view: OrgView): List<Pair<String?, String>> =
        if (isAdmin(view.role) || SharePolicy.of(view.list).maxLevel != "view") LEVELS
        else LEVELS.filter { it.first != "use" }

    /** Personas con las que se puede compartir esta sesión: no admins, no el dueño, y con acceso
     *  al agente de la sesión (o a todos, "*"). */
    fun people(view: OrgView, agentId: String, owner: String?): List<SharePerson> {
        val arr = view.list["people"]?.jsonArray ?: return emptyList()
        return arr.map { it.jsonObject }.mapNotNull { p ->
            val sub = p["sub"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // A missing role counts as "member", so the person is not skipped as an admin.
            val role = p["role"]?.jsonPrimitive?.contentOrNull ?: "member"
            if (sub == owner || isAdmin(role)) return@mapNotNull null
            val servers = p["servers"]
            // "servers" is either the string "*" or an array of agent ids; a missing field or any
            // other shape means no reach.
            val reaches = (servers as? JsonPrimitive)?.contentOrNull == "*" ||
                (servers as? JsonArray)?.any { it.jsonPrimitive.contentOrNull == agentId } == true
            if (!reaches) return@mapNotNull null
            // The display name falls back from name to email to the bare sub.
            SharePerson(sub, p["name"]?.jsonPrimitive?.contentOrNull ?: p["email"]?.jsonPrimitive?.contentOrNull ?: sub, role)
        }
    }

    /** Nombre (o email) de una persona por sub, buscándolo en la lista de la org; null si no está. */
    fun nameOf(view: OrgView, sub: String?): String? {
        if (sub == null) return null
        val p = view.list["people"]?.jsonArray?.map { it.jsonObject }
            ?.firstOrNull { it["sub"]?.jsonPrimitive?.contentOrNull == sub } ?: return null
        return p["name"]?.jsonPrimitive?.contentOrNull ?: p["email"]?.jsonPrimitive?.contentOrNull
    }

    /** Grupo en la lista: MINE si es mía, SHARED si tiene dueño y me la compartieron o es de equipo,
     *  TEAM si no; NONE sin me/info. */
    fun group(me: String?, info: ShareInfo?): ShareGroup = when {
        info == null || me == null -> ShareGroup.NONE
        info.owner == me -> ShareGroup.MINE
        // Shares and team sharing count only when the session has an owner; an ownerless session
        // always falls to TEAM.
        info.owner != null && (info.shares[me] != null || info.team != null) -> ShareGroup.SHARED
        else -> ShareGroup.TEAM
    }

    /** Etiqueta-chip de compartir: "compartida" si es mía y la comparto; quién la comparte si es de
     *  otro; null si no hay nada que mostrar. */
    fun note(view: OrgView?, info: ShareInfo?): String? = when {
        view == null || info == null -> null
        // An own session with no person shares and no team share shows no chip.
        info.owner == view.sub -> if (info.shares.isEmpty() && info.team == null) null else "compartida"
        info.owner == null -> "sin dueño"
        else -> "de ${nameOf(view, info.owner) ?: "otra persona"} · ${if (info.access == "use") "para usar" else "para ver"}"
    }

    /** Params para compartir una sesión con una persona o con el equipo. level null se manda como
     *  JsonNull. */
    fun params(sessionId: String, sub: String? = null, level: String? = null, team: Boolean = false): JsonObject =
        buildJsonObject {
            put("id", sessionId)
            // A team share carries its level under "team" with no "sub"; a null level is sent as
            // an explicit JsonNull rather than left out.
            if (team) put("team", level?.let { JsonPrimitive(it) } ?: JsonNull)
            else { put("sub", sub); put("level", level?.let { JsonPrimitive(it) } ?: JsonNull) }
        }
}
