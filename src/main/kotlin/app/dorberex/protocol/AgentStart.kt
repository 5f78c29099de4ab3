package app.dorberex.protocol

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** "Abrir un agente": texto, parseo de respuestas JSON-RPC y el seguimiento de
 *  un arranque hasta que aparece su sesión. */
object AgentStart {
    const val TITLE = "Abrir un agente"
    const val PROMPT_MAX = 8000
    const val POLL_MS = 1_500L
    /** Pasado esto `follow` se rinde en vez de esperar para siempre. */
    const val TTL_MS = 30 * 60_000L
    const val FIRST_MESSAGE_MS = 6_000L
    /** Desde cuándo `late` considera que la sesión demora. */
    const val LATE_MS = 25_000L
    const val STATUS_CACHE_MS = 30_000L

    const val SCRATCH_DIR = "~/dorberex-hola"

    const val NO_SERVERS = "Ningún servidor conectado ahora."
    const val LOADING = "Mirando qué agentes hay…"

    // Status copy
    fun missing(server: String): String =
        "$server todavía no sabe abrir agentes desde acá: se actualiza solo en unos minutos (o corré dorberex update en el servidor)."

    fun noneReady(server: String): String =
        "$server no tiene ningún agente listo."
    fun noPrompt(agent: String): String =
        "$agent no acepta un pedido inicial: escribile en la terminal cuando abra."

    const val SCRATCH = "Carpeta de prueba"
    const val PICK = "Elegir…"
    const val USE_FOLDER = "Usar esta carpeta"
    const val NO_SUBFOLDERS = "Sin carpetas adentro."

    // Copy
    const val PROMPT_LABEL = "Primer pedido (opcional)"
    const val PROMPT_PLACEHOLDER = "Por ejemplo: corré los tests y contame qué falla"
    const val RETRY = "Listo: tocá Abrir de nuevo."

    const val LATE = "¿No aparece? Buscala en Sesiones ›"
    const val BACK_TO_NOW = "Volver a Ahora"
    fun opening(agent: String, server: String) = "Abriendo $agent en $server…"

    fun openingPath(path: String) = "Abriendo $path…"
    fun what(agent: String, server: String) = "abrir $agent en $server"
    fun opened(agent: String, title: String) = "$agent abierto: $title"
    fun inServer(server: String) = "Abrir un agente en $server"

    enum class Phase { Waiting, FirstMessage, Closed }

    sealed interface Outcome {
        data class Found(val sessionId: String) : Outcome
        data object Closed : Outcome
        data object Expired : Outcome
    }

    /** Every role except "reader" can start one. */
    fun canStart(role: String?): Boolean = role != "reader"

    /** The server's list of agents. Defensive parse: an entry that isn't an
     *  object, or has no id, is dropped. */
    fun parseStatus(r: JsonElement): List<AgentStatus> {
        val arr = (r as? JsonObject)?.get("agents") as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            fun prim(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            fun bool(k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull
            AgentStatus(
                id = prim("id") ?: return@mapNotNull null,
                name = prim("name") ?: prim("id")!!,
                installed = bool("installed") ?: false,
                version = prim("version"),
                account = prim("account"),
                prompt = bool("prompt") != false,
            )
        }
    }

    /** "/home/alguien/repos/x" → "~/repos/x"; the same for "/Users/…". */
    fun homeShort(p: String?): String = (p ?: "").replace(Regex("^/(?:home|Users)/[^/]+(?=/|$)"), "~")

    /** Last non-empty segment of the shortened path. */
    fun folderName(p: String?): String =
        homeShort(p).split('/').lastOrNull { it.isNotEmpty() } ?: p ?: ""

    /** Distinct non-blank folders from (folder, last activity) pairs, most
     *  recent first. */
    fun recentFolders(sessions: List<Pair<String, Long>>, n: Int = 5): List<String> =
        sessions.filter { it.first.isNotBlank() }
            .sortedByDescending { it.second }
            .map { it.first }
            .distinct()
            .take(n)

    /** The most recent folder, else the scratch folder. */
    fun defaultFolder(recents: List<String>): String =
        recents.firstOrNull()?.let(::homeShort) ?: SCRATCH_DIR

    /** Error text when the trimmed prompt is longer than PROMPT_MAX. */
    fun promptError(prompt: String): String? =
        if (prompt.trim().length > PROMPT_MAX)
            "El pedido es demasiado largo (máximo $PROMPT_MAX caracteres)." else null

    /** `prompt` only when the agent accepts one and it isn't blank. */
    fun params(agent: AgentStatus, cwd: String, prompt: String = ""): JsonObject =
        buildJsonObject {
            put("agent", agent.id)
            // Blank means the scratch folder.
            put("cwd", cwd.trim().ifEmpty { SCRATCH_DIR })
            if (agent.prompt && prompt.isNotBlank()) put("prompt", prompt)
        }

    fun parseStarted(r: JsonElement): AgentStarted {
        val o = r as JsonObject
        fun prim(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        return AgentStarted(
            ref = prim("ref") ?: throw RpcException("el servidor no devolvió el agente"),
            agent = prim("agent") ?: "",
            cwd = prim("cwd") ?: "",
            sessionId = prim("sessionId"),
            created = (o["created"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
    }

    fun parseProgress(r: JsonElement): StartProgress {
        val o = r as JsonObject
        fun prim(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        fun bool(k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull ?: false
        return StartProgress(ref = prim("ref") ?: "", agent = prim("agent"), cwd = prim("cwd"),
            sessionId = prim("sessionId"), listed = bool("listed"), alive = bool("alive"))
    }

    /** The directory path and its subdirectories a new agent can open in:
     *  dirs only, hidden ones skipped, at most 200. */
    fun parseDirs(r: JsonElement): Pair<String, List<String>> {
        val o = r as JsonObject
        val path = (o["path"] as? JsonPrimitive)?.contentOrNull ?: "~"
        val arr = o["entries"] as? JsonArray ?: JsonArray(emptyList())
        val dirs = arr.mapNotNull { el ->
            val x = el as? JsonObject ?: return@mapNotNull null
            val name = (x["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val type = (x["type"] as? JsonPrimitive)?.contentOrNull
            if (type == "dir" && !name.startsWith(".")) name else null
        }
        return path to dirs.take(200)
    }

    /** Parent of an absolute path; null at the root. */
    fun parent(path: String): String? {
        if (path == "/") return null
        val up = path.replace(Regex("/[^/]+/?$"), "")
        return up.ifEmpty { "/" }
    }

    fun child(path: String, name: String): String = path.trimEnd('/') + "/" + name

    /** The params that name a start by its ref. */
    fun ref(ref: String): JsonObject = buildJsonObject { put("ref", ref) }

    /** The server no longer knows the start's ref. */
    fun forgotten(e: Throwable): Boolean =
        e.message?.contains("no encuentro ese agente") == true

    fun phase(elapsedMs: Long, withPrompt: Boolean, closed: Boolean): Phase = when {
        closed -> Phase.Closed
        elapsedMs > FIRST_MESSAGE_MS && !withPrompt -> Phase.FirstMessage
        else -> Phase.Waiting
    }

    fun late(elapsedMs: Long, closed: Boolean): Boolean = elapsedMs > LATE_MS && !closed

    /** Title and body for the waiting strip. */
    fun strip(phase: Phase, agent: String?, server: String): Pair<String, String> = when (phase) {
        Phase.Closed -> "Se cerró" to "${agent ?: "El agente"} se cerró antes de que apareciera la sesión."
        Phase.FirstMessage -> "Esperando tu primer mensaje" to
            "Escribile en la terminal: la sesión aparece en Sesiones con tu primer mensaje."
        Phase.Waiting -> "Esperando la sesión" to
            "Abriendo ${agent ?: "el agente"} en $server. Apenas aparece, te llevamos."
    }

    /** "agente · carpeta", or "Agente nuevo" until both are known. */
    fun label(agent: String?, cwd: String?): String =
        if (agent != null && !cwd.isNullOrEmpty()) "$agent · ${folderName(cwd)}" else "Agente nuevo"

    fun installHint(server: String): String =
        "Instalá uno desde la ficha de $server en la app web (panel.example) o con dorberex setup en el servidor."

    fun folderHint(server: String): String = "Las de tus sesiones en $server. La de prueba se crea si no existe."

    fun promptHint(agent: String): String =
        "Le llega tal cual a $agent al abrir, como si lo escribieras en tu terminal."

    /** Polls the start by its ref until its session is known, the agent closes,
     *  or TTL_MS passes since `startedAt`. A listed start triggers `reload` before
     *  checking the session again. */
    suspend fun follow(
        ref: String,
        call: suspend (JsonObject) -> JsonElement,
        known: (String) -> Boolean,
        reload: suspend () -> Unit,
        onProgress: (StartProgress?) -> Unit = {},
        startedAt: Long,
        now: () -> Long,
        sleep: suspend (Long) -> Unit = { delay(it) },
    ): Outcome {
        var sessionId: String? = null
        while (true) {
            if (now() - startedAt > TTL_MS) return Outcome.Expired
            val prog = try {
                parseProgress(call(ref(ref)))
            } catch (e: Exception) {
                // A cancelled poller must stop; a failed poll is retried.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                if (forgotten(e)) return Outcome.Closed
                onProgress(null)
                sleep(POLL_MS)
                continue
            }
            // The last reported session id is kept across polls.
            if (prog.sessionId != null) sessionId = prog.sessionId
            sessionId?.let { sid -> if (known(sid)) return Outcome.Found(sid) }
            if (prog.listed) {
                reload()
                sessionId?.let { sid -> if (known(sid)) return Outcome.Found(sid) }
            }
            if (!prog.alive) return Outcome.Closed
            onProgress(prog)
            sleep(POLL_MS)
        }
    }
}
