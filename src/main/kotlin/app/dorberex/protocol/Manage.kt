package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Client-side logic for renaming and archiving agent transcripts: permission checks, input
 * sanitizing and user messages.
 */
object Manage {
    /** Max length of a custom name. */
    const val MAX_NAME = 200

    /** Agents whose sessions can be archived. */
    val ARCHIVABLE = setOf("claude", "codex", "qwen", "grok", "antigravity")

    private fun isAdmin(role: String) = role == "admin" || role == "owner"

    /** Whether a session can be renamed: always when not shared, else only with "use" access and not as a reader. */
    fun canRename(view: OrgView?, info: ShareInfo?): Boolean {
        if (info == null) return true
        // Readers are refused before access is checked. A missing view still allows renaming with
        // "use" access.
        if (view?.role == "reader") return false
        return info.access == "use"
    }

    /** Whether a session can be archived: always when not shared, else admins, owners or the share's owner. */
    fun canArchive(view: OrgView?, info: ShareInfo?): Boolean {
        if (info == null) return true
        if (view == null || view.role == "reader") return false
        // A share with no owner matches nobody, so only admins or owners can archive it.
        return isAdmin(view.role) || (info.owner != null && info.owner == view.sub)
    }

    /**
     * True when the error is the agent saying it does NOT know a method: a server older than
     * the app.
     */
    fun isUnknownMethod(e: Throwable): Boolean =
        e.message?.startsWith("método desconocido") == true

    /** Human-friendly error text for a management call failure. */
    fun errorText(e: Throwable, fallback: String = "el servidor no contestó"): String {
        if (isUnknownMethod(e)) {
            return "este servidor todavía no se actualizó para esto: se actualiza solo " +
                    "en unos minutos (o corré `dorberex update` en el servidor)"
        }
        // Trailing periods are stripped so the text can sit inside a longer sentence.
        return (e.message ?: fallback).trimEnd('.')
    }

    /**
     * Why a transcript cannot be archived today, or null if it can. A session that is working
     * or still open is not archivable.
     */
    fun archiveBlocked(agent: String?, live: String?): String? {
        // A missing agent counts as "claude", so it passes the archivable check.
        val a = agent ?: "claude"
        if (a !in ARCHIVABLE) return "todavía no sé archivar sesiones de $agent"
        // Only "ended" or an unknown state allows archiving. Any other state is treated as still
        // open.
        return when (live) {
            "working", "permission" -> "está trabajando: esperá a que termine o pará el agente"
            "ended", null -> null
            else -> "está abierta: cerrá el agente antes de archivarla"
        }
    }

    /** Sanitizes a name: trim and collapse whitespace; null if empty. */
    fun cleanName(name: String?): String? {
        val s = (name ?: "").trim().replace(Regex("\\s+"), " ")
        return s.ifEmpty { null }
    }

    /** Params to set (or clear with null) a custom name. */
    fun renameParams(sessionId: String, name: String?): JsonObject = buildJsonObject {
        put("id", sessionId)
        // A blank or whitespace-only name becomes JSON null, which clears the custom name.
        put("name", JsonPrimitive(cleanName(name)))
    }

    /** Params carrying just the session id. */
    fun idParams(sessionId: String): JsonObject = buildJsonObject {
        put("id", sessionId)
    }

    /** Effective name from a response: the custom label or null. */
    fun labelOf(result: JsonElement?): String? =
        (result as? JsonObject)?.get("label")?.let { (it as? JsonPrimitive)?.contentOrNull }

    /** "Archived «title…»" message. */
    fun archivedNote(title: String): String {
        // Keeps the quoted title at 40 characters at most: 39 kept characters plus "…". A
        // 50-character title keeps its first 39, with any trailing spaces dropped.
        val t = if (title.length > 40) title.take(39).trimEnd() + "…" else title
        return "Archivada «$t»"
    }
}
