package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Convierte el `agentUpdate` de una sesión en lo que el host dibuja tal cual:
 * la versión, si hay botón de reinicio y si el agente está ocupado, más los textos
 * ([title], [hint]). PURO (sin Android).
 *
 *  - La versión es `from → to` cuando vienen ambas; si no, solo `to`.
 *  - El botón se niega cuando `restart=false` o cuando no se puede actuar (`canAct=false`).
 *  - `busy` cuando el agente está trabajando o pidiendo permiso.
 */
object AgentUpdate {

    /** Nombre del método de reinicio del agente. */
    const val METHOD = "restart"

    /** Lee el `agentUpdate` de una sesión (`null` si no viene). */
    fun of(session: JsonObject): AgentUpdateInfo? {
        val u = session["agentUpdate"] as? JsonObject ?: return null
        // Lecturas tolerantes: un valor no primitivo o vacío cuenta como ausente.
        fun str(k: String): String? =
            u[k]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }?.takeIf { it.isNotEmpty() }
        // A missing, non-boolean or non-primitive restart counts as false, so no button.
        val restart = u["restart"]?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() } ?: false
        return AgentUpdateInfo(str("from"), str("to"), restart)
    }

    /** Lo que el host dibuja ([control] = el medio, [live] = el estado vivo); solo bajo tmux. */
    fun view(
        info: AgentUpdateInfo?,
        control: String?,
        live: String?,
        canAct: Boolean = true,
    ): AgentUpdateView? {
        // Any control but "tmux", including null, hides the whole view.
        if (info == null || control != "tmux") return null
        // With from "1.2" and to "1.3" this gives "1.2 → 1.3"; with only from set, version is null
        // and the title drops the parentheses.
        val version = if (info.from != null && info.to != null) "${info.from} → ${info.to}" else info.to
        return AgentUpdateView(version, info.restart && canAct, live == "working" || live == "permission")
    }

    /** La cabecera con versión: «Hay una versión nueva de <agente> (<versión>)». */
    fun title(agentName: String, v: AgentUpdateView): String =
        "Hay una versión nueva de $agentName" + (v.version?.let { " ($it)" } ?: "")

    /** La línea bajo el botón. */
    fun hint(v: AgentUpdateView): String = when {
        // Busy wins over the button: even when restart is allowed, a working or asking agent gets
        // the wait message.
        v.busy -> "Está trabajando: vas a poder reiniciarlo cuando termine."
        v.button -> "Reiniciar lo cierra y lo abre de nuevo en la misma terminal, con la misma conversación."
        else -> "Cerralo y abrilo de nuevo para usarla."
    }
}
