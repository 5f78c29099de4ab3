package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Lo deducido del git leído del origen, listo para armar el kickoff. Solo datos.
 */
data class DesdeCeroPlan(
    val agente: String,
    /** Carpeta destino (la hereda el kickoff). */
    val carpeta: String,
    /** Crear la carpeta vacía antes (repo nuevo). */
    val nueva: Boolean,
    val remoto: String,
    val rama: String?,
    val commit: String?,
    val persona: String?,
    val pedido: String,
    /** Agente de origen; null si lo lanzó el usuario. */
    val origenAgent: String?,
    val origenLabel: String,
    /** Hay cambios locales sin llevar. */
    val dirty: Boolean,
    /** Hay commits locales sin subir. */
    val unpushed: Boolean,
    val lang: String = "es",
    /** Si el cierre del encargo avisa (`--avisar`). */
    val avisar: Boolean = false,
) {
    /** El bloque de kickoff de ESTE trabajo. */
    fun kickoff(form: EncargoForm, grantHash: String = "hash-del-permiso") =
        Encargo.desdeCeroKickoff(
            origenHost = origenAgent,
            origenLabel = origenLabel,
            persona = persona,
            prefs = Encargo.prefs(form.prefs),
            // Ids de las skills marcadas, ordenados; sin casillas es una lista vacía.
            origenSkills = form.skills.orEmpty().map { it.first }.sorted(),
            grantHash = grantHash,
            pedido = pedido,
            remoto = remoto,
            rama = rama,
            commit = commit,
            nueva = nueva,
            carpeta = carpeta,
            dirty = dirty,
            unpushed = unpushed,
            max = form.max,
            lang = lang,
        )

    /**
     * The helpers take a nullable object, so a missing block behaves like an empty one.
     */
    companion object {
        /**
         * Deduce el plan del bloque `git` leído del origen + lo ya validado. Sin URL remota devuelve null.
         */
        fun of(
            git: JsonObject?,
            origenAgent: String?,
            origenLabel: String,
            agente: String,
            carpeta: String,
            nueva: Boolean,
            persona: String?,
            pedido: String,
            avisar: Boolean = false,
        ): DesdeCeroPlan? {
            // Without a remote URL there is no plan: a null git block, a missing "url" or a
            // non-string "url" all return null here, so callers never get a plan without a remote.
            val remoto = git.str("url") ?: return null
            // Arguments are positional and must follow the constructor order, with branch and
            // commit before persona, and dirty before unpushed. lang keeps its "es" default.
            // Missing branch or commit stay null. A quoted "true" counts as false for the dirty
            // and unpushed flags.
            return DesdeCeroPlan(
                agente, carpeta, nueva, remoto, git.str("branch"), git.str("commit"),
                persona, pedido, origenAgent, origenLabel, git.flag("dirty"), git.flag("unpushed"),
                avisar = avisar,
            )
        }

        /** Un campo del bloque como texto; `null` si falta o no ES texto. */
        private fun JsonObject?.str(key: String): String? =
            (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** Un campo-bandera; lo que no sea un `true` JSON cuenta como `false`. */
        private fun JsonObject?.flag(key: String): Boolean =
            (this?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
    }
}
