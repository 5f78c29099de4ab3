/*
 * Holds the Spanish texts and decision logic for the quick review request, in which an origin
 * session asks another session to review its work. `gate` and `offered` decide whether the action
 * is offered at all. `choose` ranks the candidate sessions through `Encargo.quickTarget`. `run`
 * and `again` carry out the send in a fixed order through the callbacks in `QuickSteps` or
 * `AgainSteps`: check the origin, unlock, check the destination, obtain or read the permission,
 * build the kickoff text, then write it. `itemOf`, `pending` and `follow` then turn the
 * `EncargoBook` state into the progress card shown after sending.
 */
package app.dorberex.protocol

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Textos y pasos del «pedido rápido»: pedirle a otra sesión que revise lo que
 * hizo la sesión de origen, darle el permiso, mandarle el pedido y seguirlo.
 */
object EncargoQuick {
    /**
     * Fixed labels of the quick-request sheet; texts that depend on a session, project or server
     * are built by the functions further down.
     */
    const val WHO = "¿Quién lo revisa?"
    const val WHAT = "¿Qué le pedís?"
    const val OTHER = "Otra sesión…"
    const val LIMITS = "Cambiar límites"
    const val WHAT_IS = "¿Qué es?"
    const val RECIBIR_QUE =
        "Deja que otras sesiones con un permiso tuyo les escriban a las de este servidor. Nunca " +
            "les aceptan permisos. Lo apagás en la ficha del servidor."
    const val HOW = "¿Cómo funciona?"
    const val GOT_IT = "Entendido"
    const val INTRO_FOOT = "Vos no copiaste ni pegaste nada."
    const val CANCEL = "Cancelar"
    const val NOTA = "Nota para el agente (opcional)"
    const val COMO_CONECTAR =
        "Cómo conectarlo: en el servidor, corré dorberex hooks install y abrí esa sesión de nuevo."
    const val GIVE_MORE = "Dar más"
    const val GONE = "La sesión elegida ya no está: elegí otra."
    const val SEE_MSG = "Ver mensaje"
    const val HIDE_MSG = "Ocultar mensaje"
    const val SEE_ANSWER = "Ver respuesta"
    const val ACCEPT_HELP =
        "Si en la terminal elegís no volver a preguntar, queda aprobado en esta carpeta."
    const val OTHER_PERMISSION =
        "Si no es dorberex encargar, el pedido no puede aprobarlo: entrá vos."
    const val NO_KEY = "Para dar este permiso hace falta la llave de este dispositivo"
    const val COPY_ADMIN = "Copiar mensaje para un admin"

    /**
     * Las cartas de la intro: una por paso, en el orden del recorrido.
     * @param origen la sesión que terminó el cambio
     * @param destino la sesión que lo revisa, o null si todavía no se eligió
     */
    fun intro(origen: String?, destino: String?): List<Pair<String, String>> {
        val o = Encargo.agentShort(origen)
        // Before a destination is picked, the second card names a generic "Otra sesión" instead of
        // a shortened agent name.
        val d = destino?.let(Encargo::agentShort) ?: "Otra sesión"
        return listOf(
            "1 · $o terminó un cambio" to
                "En Resultado tocás «Que lo revise» y confirmás con un toque.",
            "2 · $d lo revisa y corre los tests" to
                "$o le pasa tu pedido a la otra sesión. Podés cerrar la app.",
            "3 · Te llega la revisión acá" to
                "$o te cuenta qué encontró y te pregunta. No cambia nada hasta que le digas."
        )
    }

    fun see(agent: String?) = "Ver ${Encargo.agentShort(agent)}"
    fun seeMore(n: Int) = "Ver más ($n)"
    fun preview(agent: String?) = "Ver lo que le llega a ${Encargo.agentShort(agent)}"
    fun send(bio: String) = "Mandar con $bio"
    fun otherAsk(agent: String?) = "Pedirle otra cosa a ${Encargo.agentShort(agent)}"
    /**
     * When the cleaned project name comes out empty, the sentence falls back to "esta carpeta".
     */
    fun noFree(project: String?) = "No hay otra sesión libre en ${Encargo.clean(project, 40).ifEmpty { "esta carpeta" }}."
    fun opening(agent: String?) = "Abriendo ${Encargo.agentShort(agent)}…"
    fun notFreeYet(agent: String?) =
        "${Encargo.agentShort(agent)} se abrió pero todavía no está libre. Miralo o probá en un rato."
    fun adminAsk(server: String) = "¿Me prendés «Recibir encargos» en ${Encargo.clean(server, 32)}? Es en la ficha del servidor."
    /**
     * Accessibility label: without a destination it names only the origin; with one it adds the
     * destination agent and its cleaned label, using "sesión" when the label is empty.
     */
    fun a11y(origen: String?, destino: String?, label: String?): String {
        return if (destino == null) "Pedirle a otra sesión que revise lo que hizo ${Encargo.agentShort(origen)}"
        else "Pedirle a ${Encargo.agentShort(destino)} · ${Encargo.clean(label, 40).ifEmpty { "sesión" }}" +
            " que revise lo que hizo ${Encargo.agentShort(origen)}"
    }
    /**
     * Only Off, Denied and Unsupported produce an explanation; Ok, Recibir and Loading return
     * null, so no gate text is shown for them.
     */
    fun gateText(g: QuickGate, server: String): String? = when (g) {
        QuickGate.Off -> "Este servidor no acepta pedidos de otras sesiones. Lo prende el dueño o un admin."
        QuickGate.Denied -> "Un admin te tiene que habilitar para recibir pedidos en ${Encargo.clean(server, 32)} (Equipo)."
        QuickGate.Unsupported -> "${Encargo.clean(server, 32)} todavía no tiene encargos: se actualiza solo en unas horas."
        else -> null
    }

    /**
     * Builds a session object in the shape that `choose` and `Encargo.quickTarget` read, keyed by
     * agentId and sessionId. A null agent is written as "claude". Null optional fields are left
     * out rather than written as JSON null. The live state is nested as {"state": …}.
     */
    fun sessionJson(
        agentId: String,
        sessionId: String,
        agent: String?,
        cwd: String?,
        git: JsonObject?,
        live: String?,
        active: Boolean,
        orphan: Boolean,
        access: String?,
        control: String?,
        lastTimestamp: String?,
        gitBranch: String? = null
    ): JsonObject = buildJsonObject {
        put("agentId", agentId)
        put("sessionId", sessionId)
        put("agent", agent ?: "claude")
        cwd?.let { put("cwd", it) }
        git?.let { put("git", it) }
        live?.let { st -> put("live", buildJsonObject { put("state", st) }) }
        put("active", active)
        put("orphan", orphan)
        access?.let { put("access", it) }
        control?.let { put("control", it) }
        lastTimestamp?.let { put("lastTimestamp", it) }
        gitBranch?.let { put("gitBranch", it) }
    }

    /**
     * The order of the branches decides the result. For example, supported=false gives Unsupported
     * even while receive is still null. Missing data gives Loading. Denied is tested before
     * receive=false, so a user who is not allowed never gets Recibir. Recibir goes only to someone
     * who can configure the server; everyone else gets Off.
     */
    fun gate(book: EncargoBook, canConfigure: Boolean, allowed: Boolean): QuickGate = when {
        book.supported == false -> QuickGate.Unsupported
        book.supported == null || book.receive == null -> QuickGate.Loading
        book.quick != true -> QuickGate.Unsupported
        book.canReceive == false || !allowed -> QuickGate.Denied
        book.receive == false -> if (canConfigure) QuickGate.Recibir else QuickGate.Off
        else -> QuickGate.Ok
    }

    /**
     * Maps a gate to the block code attached to candidates; Ok and Recibir give null, so their
     * candidates are not blocked.
     */
    fun block(g: QuickGate): String? = when (g) {
        QuickGate.Off -> "off"
        QuickGate.Denied -> "denied"
        QuickGate.Unsupported -> "unsupported"
        QuickGate.Ok, QuickGate.Recibir -> null
        QuickGate.Loading -> "loading"
    }

    /**
     * Explains why a candidate is not ready. The block code wins first, then the missing hooks
     * (vivo), then being busy (libre). Codes from `block()` plus "bypass" have their own texts,
     * and any other code reads "no se puede". The `!!` requires `Encargo.texto` to know "sinHooks"
     * and "libre".
     */
    fun restReason(c: QuickCand<*>): String = when {
        c.block != null -> when (c.block) {
            "bypass" -> "corre sin pedir permisos"
            "denied" -> "no podés pedirle cosas acá"
            "off" -> "no recibe encargos"
            "loading" -> "cargando…"
            else -> "no se puede"
        }
        !c.vivo -> Encargo.texto("sinHooks")!!
        !c.libre -> "trabajando, probá cuando termine"
        else -> Encargo.texto("libre")!!
    }

    /**
     * Subtitle of a candidate chip: the "libre" text joined to the relation text for its relation
     * to the origin.
     */
    fun chipSub(c: QuickCand<*>): String =
        "${Encargo.texto("libre")} · ${Encargo.relationText(c.relacion)}"

    /**
     * Candidates come back from `Encargo.quickTarget` as JSON and are mapped back to the caller's
     * objects through the "agentId|sessionId" key; any candidate without a match is dropped. With
     * duplicate keys, `associateBy` keeps the last session. The pick is the first ready candidate
     * in the order `quickTarget` returned. Ready and not-ready candidates are returned separately.
     */
    fun <S : Any> choose(
        sessions: List<S>,
        origin: S,
        json: (S) -> JsonObject,
        block: (S) -> String? = { null }
    ): QuickChoice<S> {
        // Las sesiones se reconocen por "agentId|sessionId".
        val byId = sessions.associateBy { json(it).let { o -> "${str(o["agentId"])}|${str(o["sessionId"])}" } }
        // The block callback is reached through the same key, so it receives the caller's session
        // type rather than the JSON.
        val qp = Encargo.quickTarget(sessions.map(json), json(origin), false) { o ->
            byId["${str(o["agentId"])}|${str(o["sessionId"])}"]?.let { block(it) }
        }
        val all = qp.candidatos.mapNotNull { c ->
            byId["${str(c.session["agentId"])}|${str(c.session["sessionId"])}"]?.let { s ->
                QuickCand(s, c.relacion, c.vivo, c.libre, c.block)
            }
        }
        val listos = all.filter { it.listo }
        return QuickChoice(listos.firstOrNull(), listos, all.filter { !it.listo })
    }

    /**
     * Only string primitives yield text; numbers, booleans, JSON null and objects give null.
     * Sessions without string ids therefore all share the key "null|null".
     */
    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it !is JsonNull && it.isString }?.contentOrNull

    /**
     * Every condition must hold. The origin must be waiting, its agent (null counts as "claude")
     * must not be in `NO_TARGET`, it must be controlled through tmux, and it must be usable by
     * someone who is not a reader. The gate must not be Unsupported, so Loading, Off and Denied
     * still show the action. Finally there must be a pick or the ability to launch a session.
     */
    fun offered(
        originAgent: String?,
        originLive: String?,
        originControl: String?,
        usable: Boolean,
        reader: Boolean,
        gate: QuickGate,
        hasPick: Boolean,
        canLaunch: Boolean
    ): Boolean {
        if (originLive != "waiting") return false
        if ((originAgent ?: "claude") in Encargo.NO_TARGET) return false
        if (originControl != "tmux") return false
        if (!usable || reader) return false
        if (gate == QuickGate.Unsupported) return false
        return hasPick || canLaunch
    }
    /**
     * Passes the relation type and the origin's branch and commit to `Encargo.quickAsk`;
     * non-string git values arrive as null.
     */
    fun ask(rel: Encargo.Relation?, originGit: JsonObject?): String {
        return Encargo.quickAsk(
            rel?.tipo,
            str(originGit?.get("branch")),
            str(originGit?.get("commit"))
        )
    }
    /**
     * Only relations "otra-copia" and "atrasado" can warn about unpushed work, and only when git
     * reports dirty or unpushed as truthy.
     */
    fun unpushed(rel: Encargo.Relation?, originGit: JsonObject?): Boolean {
        if (rel == null) return false
        if (rel.tipo != "otra-copia" && rel.tipo != "atrasado") return false
        return truthy(originGit?.get("dirty")) || truthy(originGit?.get("unpushed"))
    }

    /**
     * Strings count as true whenever they are non-empty, so the string "false" is true. Other
     * primitives are false only for false and 0 (3 is true). Objects and arrays are always true.
     */
    private fun truthy(e: JsonElement?): Boolean = when (e) {
        null, is JsonNull -> false
        is JsonPrimitive ->
            if (e.isString) e.content.isNotEmpty()
            else e.content != "false" && e.content != "0"
        else -> true
    }

    /**
     * `copyOf(4)` truncates longer input and pads shorter input with zero bytes, so the suffix
     * always comes from exactly four bytes.
     */
    fun delimiter(random: ByteArray = Crypto.randomBytes(4)): String {
        val b = random.copyOf(4)
        return "FIN_" + b.toHex()
    }
    fun kickoff(
        dest: String,
        agent: String?,
        label: String?,
        pedido: String,
        hasta: String,
        max: Int,
        delimiter: String,
        origen: String? = null
    ): Pair<String?, String?> {
        // Returns the kickoff text or an error, always passing null for the fourth argument of
        // `Encargo.kickoff`.
        return Encargo.kickoff(dest, agent, label, null, pedido, hasta, max, delimiter, origen)
    }

    fun sheetKickoff(
        inicio: Boolean,
        dest: String,
        agent: String?,
        title: String?,
        name: String?,
        project: String?,
        pedido: String,
        expMs: Long,
        offsetMs: Long,
        max: Int,
        delimiter: String,
        origen: String?
    ): Pair<String?, String?> {
        // The inicio path gets the time offset in whole minutes (-10_800_000 ms becomes -180) plus
        // a label built from the name and project. The other path formats the expiry hour itself
        // and uses the title as the label.
        return if (inicio) Encargo.inicioKickoff(
            expMs, max, dest, agent, Encargo.inicioLabel(name, project),
            origen, pedido, delimiter, (offsetMs / 60_000L).toInt()
        )
        else kickoff(dest, agent, title, pedido, EncargoApp.hhmm(expMs, offsetMs), max, delimiter, origen)
    }

    fun isKickoff(text: String?) = Encargo.kickoffSent(text)

    /**
     * Matches the permission clause at the end of a line (MULTILINE makes $ a line end) and
     * captures the request count. The hour part may not contain commas, parentheses or newlines.
     */
    internal val KICK_HOUR = Regex("""\(permiso hasta las [^,()\n]*, (\d+) pedidos como mucho\)\. Corré:$""",
        RegexOption.MULTILINE)
    /**
     * 30_000 ms, that is 30 seconds.
     */
    const val OPEN_WAIT_MS = 30_000L

    /** Borra la hora del permiso: entre lo que se mostró y lo que se manda puede cambiar. */
    private fun maskHour(t: String): String =
        KICK_HOUR.replace(t) { "(permiso hasta las ?, ${it.groupValues[1]} pedidos como mucho). Corré:" }

    /**
     * Only the hour may differ. A different count, destination or wording still compares unequal,
     * so "…hasta las 14:05, 3 pedidos…" against "…hasta las 14:07, 3 pedidos…" is equal, but a
     * change to 2 pedidos is not.
     */
    fun sameButHour(shown: String, sent: String) = maskHour(shown) == maskHour(sent)

    /**
     * Builds the busy-origin text from the "origenOcupado" template and adds a final period.
     */
    fun originBusy(origen: String?) =
        Encargo.texto("origenOcupado", mapOf("origen" to origen))!! + "."

    /** Qué agente abrir: otro distinto del origen que tenga hooks, si no uno igual al origen. */
    fun openAgent(agents: List<AgentStatus>?, origin: String?, hooked: Set<String>): AgentStatus? {
        // Only ready agents outside `NO_TARGET` qualify. A null origin counts as "claude". When
        // several agents qualify, list order decides, and the result is null when none does.
        val list = agents ?: emptyList()
        val ready = list.filter { it.ready && it.id !in Encargo.NO_TARGET }
        val o = origin ?: "claude"
        return ready.firstOrNull { it.id != o && it.id in hooked }
            ?: ready.firstOrNull { it.id == o }
    }

    fun openLabel(agent: String, origin: String?, cwd: String?): String {
        val where = AgentStart.homeShort(cwd).ifEmpty { "esta carpeta" }
        // Says "otro" only when the agent to open is the same kind as the origin.
        return if (agent == (origin ?: "claude")) "Abrir otro ${Encargo.agentShort(agent)} en $where"
        else "Abrir ${Encargo.agentShort(agent)} en $where"
    }

    /** Deja el formulario con un solo destino, conservando los límites elegidos. */
    fun form(dest: String, limits: EncargoForm, notaReady: Boolean): EncargoForm {
        // The note survives, passed through `Encargo.nota`, only when `notaReady` is set;
        // otherwise it becomes null.
        return limits.copy(
            targets = listOf(dest),
            nota = if (notaReady) Encargo.nota(limits.nota) else null
        )
    }

    /**
     * Default limits for the form: at most 5 requests.
     */
    val LIMITS_DEFAULT = EncargoForm(max = 5)
    const val MISMATCH_INICIO =
        "Lo que iba a mandarle no coincide con lo que viste: no se firmó nada. Volvé a abrir la hoja."
    const val MISMATCH =
        "lo que iba a mandarle no coincide con lo que viste (otro cupo o destino); si no querés el permiso, cortalo desde el chip"

    suspend fun run(
        steps: QuickSteps,
        dest: String,
        agent: String?,
        label: String?,
        pedido: String,
        max: Int,
        delimiter: String,
        origen: String? = null,
        shown: String? = null,
        hasta: (Long) -> String
    ): QuickResult {
        // Se arma el texto con una hora cualquiera solo para ver si da error.
        kickoff(dest, agent, label, pedido, "00:00", max, delimiter, origen).second?.let {
            // The error is capitalised and closed with a period, so "destino inválido" becomes
            // "Destino inválido.".
            return QuickResult.Stopped(it.replaceFirstChar { c -> c.uppercase() } + ".")
        }
        // The origin must be free before anything changes; the result carries the code "ocupado".
        if (!steps.originFree()) return QuickResult.Stopped(originBusy(origen), "ocupado")
        // With `iniciar` set, `ini` does the whole grant-and-send and only the destination check
        // runs first. There is no unlock and no comparison with `shown`. Its `pedido` field maps
        // to Sent, busy-origin NotSent, or NotSent with its error.
        steps.iniciar?.let { ini ->
            if (!steps.stillFree()) {
                return QuickResult.Stopped(Encargo.texto("trabajando", mapOf("destino" to agent))!!, "busy")
            }
            // `CancellationException` is rethrown so coroutine cancellation keeps propagating. Any
            // other failure becomes Stopped with the code of an `EncargoException` or
            // `RpcException`, if there is one.
            val r = try {
                ini()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return QuickResult.Stopped(
                    e.message ?: "no se pudo dar el permiso",
                    (e as? EncargoException)?.code ?: (e as? RpcException)?.code
                )
            }
            return when (r.pedido) {
                "enviado" -> QuickResult.Sent(r.grant, r.text)
                "ocupado" -> QuickResult.NotSent(r.grant, r.text, originBusy(origen))
                else -> QuickResult.NotSent(r.grant, r.text, r.error ?: "no se pudo escribir en la sesión")
            }
        }
        // Unlocking happens before any permission exists, so a failure here leaves nothing to
        // undo.
        try {
            if (steps.locked()) steps.unlock()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return QuickResult.Stopped(
                e.message ?: "no se pudo",
                (e as? RpcException)?.code ?: (e as? EncargoException)?.code
            )
        }
        // The destination is checked again right before granting, because it may have started
        // working since it was chosen.
        if (!steps.stillFree()) {
            return QuickResult.Stopped(Encargo.texto("trabajando", mapOf("destino" to agent))!!, "busy")
        }
        // `turnOn` is passed to the grant call.
        val g = try {
            steps.grant(steps.turnOn)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return QuickResult.Stopped(
                e.message ?: "no se pudo dar el permiso",
                (e as? EncargoException)?.code ?: (e as? RpcException)?.code
            )
        }
        // The real text uses the granted expiry and the granted max, which may differ from the
        // `max` that was asked for.
        val (text, err) = kickoff(dest, agent, label, pedido, hasta(g.exp), g.max, delimiter, origen)
        // From here on the permission exists, so failures return NotSent carrying the grant
        // instead of Stopped.
        if (text == null) {
            return QuickResult.NotSent(g, "", (err ?: "no se pudo armar el texto").replaceFirstChar { it.uppercase() } + ".")
        }
        // If the text now differs from what the user saw in anything but the hour, nothing is
        // written. MISMATCH tells the user to cut the permission from the chip.
        if (shown != null && !sameButHour(shown, text)) {
            return QuickResult.NotSent(g, "", MISMATCH)
        }
        // The origin is checked once more inside `sendKick` before writing. Success returns Sent,
        // and failure keeps the grant in NotSent.
        return sendKick(
            steps.originFree, steps.send, text, origen,
            { QuickResult.Sent(g, text) }
        ) { why -> QuickResult.NotSent(g, text, why) }
    }

    /**
     * Returns the inicio mismatch text when the shown text differs in more than the hour, and null
     * otherwise, including when nothing was shown.
     */
    fun inicioCheck(shown: String?, sent: String): String? =
        if (shown != null && !sameButHour(shown, sent)) MISMATCH_INICIO else null

    /**
     * Only reception switched on through "iniciar" with a known `receiveAt` produces a line. The
     * hour is formatted with the offset that applies at that instant.
     */
    fun recibiendo(book: EncargoBook, offsetMs: (Long) -> Long): String? {
        val at = book.receiveAt ?: return null
        if (book.receive == true && book.receiveVia == "iniciar") {
            return Encargo.texto("recibiendo", mapOf("hasta" to EncargoApp.hhmm(at, offsetMs(at))))
        }
        return null
    }

    /** Vuelve a mirar que el origen esté libre justo antes de escribirle el pedido. */
    private suspend fun sendKick(
        originFree: suspend () -> Boolean,
        send: suspend (String) -> Unit,
        text: String,
        origen: String?,
        ok: () -> QuickResult,
        fail: (String) -> QuickResult
    ): QuickResult {
        // The origin can become busy between the earlier checks and this point; the `ok` and
        // `fail` lambdas let `run` return NotSent and `again` return Stopped.
        if (!originFree()) return fail(originBusy(origen))
        return try {
            send(text)
            ok()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An RPC error with code "ocupado" becomes the busy-origin text; other errors use
            // their message, or "no contestó" when there is none.
            fail(if ((e as? RpcException)?.code == "ocupado") originBusy(origen) else e.message ?: "no contestó")
        }
    }

    /**
     * Checks run in order: missing or revoked; expired by state or by time (exp equal to now
     * already counts); used up. Only an active grant that lists `dest` passes. Anything else, such
     * as an active grant without this target, reads as gone.
     */
    fun againProblem(g: EncargoGrant?, dest: String, now: Long): String? = when {
        g == null || g.state == "revoked" -> "El permiso ya no está: no se mandó nada."
        g.exp <= now || g.state == "expired" -> "El permiso venció: no se mandó nada."
        g.used >= g.max || g.state == "exhausted" -> "El permiso ya no tiene pedidos: no se mandó nada."
        g.state == "active" && dest in g.targets -> null
        else -> "El permiso ya no está: no se mandó nada."
    }

    suspend fun again(
        steps: AgainSteps,
        dest: String,
        agent: String?,
        label: String?,
        pedido: String,
        delimiter: String,
        origen: String?,
        now: () -> Long,
        hasta: (Long) -> String
    ): QuickResult {
        // Validation uses a count of 1 and a placeholder hour, only to catch a text error early.
        kickoff(dest, agent, label, pedido, "00:00", 1, delimiter, origen).second?.let {
            return QuickResult.Stopped(it.replaceFirstChar { c -> c.uppercase() } + ".")
        }
        // Unlike `run`, `again` creates no permission; every failure below is Stopped, since
        // nothing new is left behind.
        if (!steps.originFree()) return QuickResult.Stopped(originBusy(origen), "ocupado")
        try {
            if (steps.locked()) steps.unlock()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return QuickResult.Stopped(
                e.message ?: "no se pudo",
                (e as? RpcException)?.code ?: (e as? EncargoException)?.code
            )
        }
        val g = try {
            steps.grant()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure to read the grant stops here with the RPC code if any, before anything is
            // written.
            return QuickResult.Stopped(
                "No se pudo leer el permiso (${e.message ?: "sin respuesta"}): no se mandó nada.",
                (e as? RpcException)?.code
            )
        }
        // Every problem with the existing grant uses the code "vencido".
        againProblem(g, dest, now())?.let { return QuickResult.Stopped(it, "vencido") }
        // `againProblem` already rejects null; repeating the check makes `g` non-null for the code
        // below.
        if (g == null) return QuickResult.Stopped("El permiso ya no está: no se mandó nada.", "vencido")
        if (!steps.stillFree()) {
            return QuickResult.Stopped(Encargo.texto("trabajando", mapOf("destino" to agent))!!, "busy")
        }
        // The count offered is what remains, so a grant with max 5 and used 2 sends 3.
        val (text, err) = kickoff(dest, agent, label, pedido, hasta(g.exp), g.max - g.used, delimiter, origen)
        if (text == null) {
            return QuickResult.Stopped((err ?: "no se pudo armar el texto").replaceFirstChar { it.uppercase() } + ".")
        }
        return sendKick(
            steps.originFree, steps.send, text, origen,
            { QuickResult.Sent(g, text) }
        ) { why -> QuickResult.Stopped(why, "envio") }
    }

    fun againText(origen: String?, left: Int, hasta: String): String {
        // Singular for exactly one remaining request; plural for any other count.
        return if (left == 1)
            "Usa el permiso que ya diste: ${Encargo.agentShort(origen)} puede pedirle 1 cosa más hasta las $hasta."
        else "Usa el permiso que ya diste: ${Encargo.agentShort(origen)} puede pedirle $left cosas más hasta las $hasta."
    }
    fun againSend(origen: String?) = "Mandar a ${Encargo.agentShort(origen)}"

    /**
     * Uses the same conditions as `againProblem` except target membership, and also requires the
     * origin to be waiting.
     */
    fun againOffered(g: EncargoGrant?, originLive: String?, now: Long): Boolean =
        g != null && g.state == "active" && g.used < g.max && g.exp > now && originLive == "waiting"

    /**
     * Trailing periods are trimmed before one is added, so "no contestó." does not end in "..".
     */
    fun notSentText(origen: String?, why: String, retry: Boolean = true): String =
        "El permiso quedó, pero no se le pudo escribir a ${Encargo.agentShort(origen)}: ${why.trimEnd('.')}." +
            (if (retry) " Probá «Reintentar»." else "")

    /** El último encargo que salió con este permiso desde la sesión de origen. */
    fun itemOf(f: QuickFollow, book: EncargoBook): EncargoItem? =
        book.items.values
            .filter { it.grantHash == f.grantHash && it.from.sessionId == f.origin }
            .maxByOrNull { it.sentAt }

    /**
     * An item, when present, decides alone. Without an item or a grant, the request counts as
     * pending for 3 hours (10_800_000 ms) after sending. Otherwise it is pending while the grant
     * is neither revoked nor expired, so an exhausted grant still counts.
     */
    fun pending(f: QuickFollow, item: EncargoItem?, grant: EncargoGrant?, now: Long): Boolean = when {
        item != null -> item.active
        grant == null -> now - f.sentAt < 10_800_000L
        else -> grant.state != "revoked" && grant.state != "expired" && grant.exp > now
    }

    private fun clock(ms: Long, offsetMs: Long) = EncargoApp.hhmm(ms, offsetMs)

    private fun elapsed(ms: Long): String {
        // Negative spans are clamped to zero, and minutes are not wrapped into hours: 125_400 ms
        // gives "2:05" and 3_700_000 ms gives "61:40".
        val s = ms.coerceAtLeast(0L) / 1000
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    fun follow(
        f: QuickFollow,
        originAgent: String?,
        originLive: String?,
        originSince: Long,
        item: EncargoItem?,
        grant: EncargoGrant?,
        now: Long,
        offsetMs: Long,
        originPrompt: String? = null,
        originCmd: List<String>? = null
    ): FollowCard {
        val o = Encargo.agentShort(originAgent)
        val d = Encargo.agentShort(f.destAgent)
        val title = "Revisión de $d · ${Encargo.clean(f.destLabel, 40).ifEmpty { "sesión" }}"
        // The first step is always the finished "Le pediste la revisión" with its send time.
        val steps = mutableListOf(FollowStep(StepMark.Done, "Le pediste la revisión · ${clock(f.sentAt, offsetMs)}"))
        val cut = grant?.state == "revoked"
        // Revocation wins over expiry; expiry counts by state or by time.
        val expired = !cut && grant != null && (grant.state == "expired" || grant.exp <= now)
        // Without an item, the origin has not passed the request on yet. A cut or expired grant
        // ends the card, and a permission prompt for dorberex encargar offers Accept. Any other
        // prompt sends the user to the origin. After 90 s without progress there is a warning;
        // otherwise it is still being prepared.
        if (item == null) {
            steps.add(
                when {
                    cut -> FollowStep(StepMark.End, "Lo cortaste.")
                    expired -> FollowStep(StepMark.End, "El permiso venció.")
                    originLive == "permission" && Encargo.pideEncargar(originPrompt, originCmd) -> FollowStep(
                        StepMark.Warn, "$o te pide permiso para correr dorberex encargar",
                        StepAction.Accept, "Aceptar", ACCEPT_HELP
                    )
                    originLive == "permission" -> FollowStep(
                        StepMark.Warn,
                        "$o te pide permiso: " + (permissionHeadline(originPrompt)
                            ?: Encargo.clean(originPrompt, 120).ifEmpty { "una herramienta" }),
                        StepAction.SeeOrigin, see(originAgent), OTHER_PERMISSION
                    )
                    now - f.sentAt > 90_000L -> FollowStep(
                        StepMark.Warn, "$o todavía no se lo pasó a $d.",
                        StepAction.SeeOrigin, see(originAgent)
                    )
                    else -> FollowStep(StepMark.Now, "$o está armando el pedido…")
                }
            )
            // An ended card keeps only two steps and no footer; otherwise the two later steps are
            // shown as waiting.
            val over = cut || expired
            if (!over) {
                steps.add(FollowStep(StepMark.Wait, "$d lo revisa"))
                steps.add(FollowStep(StepMark.Wait, "Te llega la revisión acá"))
            }
            val foot = if (over) null else "Podés cerrar la app: te aviso cuando $d conteste."
            return FollowCard(title, steps, foot, over, false, title)
        }
        // Once an item exists, the handover step uses the item's own send time.
        steps.add(FollowStep(StepMark.Done, "$o se lo pasó a $d · ${clock(item.sentAt, offsetMs)}"))
        steps.add(
            when (item.state) {
                "expired" -> FollowStep(
                    StepMark.End,
                    "$d no terminó en ${grant?.maxMinPorEncargo?.takeIf { it > 0 } ?: 30} min."
                )
                "permission" -> FollowStep(
                    StepMark.Warn, "$d te pide permiso para algo. El pedido no puede aprobarlo: entrá vos.",
                    StepAction.SeeTarget, "Abrir $d"
                )
                "done" -> FollowStep(StepMark.Done, "$d respondió · ${clock(item.doneAt ?: item.updatedAt, offsetMs)}")
                "sent", "working" -> FollowStep(
                    StepMark.Now, "$d está revisando · hace ${elapsed(now - (item.takenAt ?: item.sentAt))}",
                    StepAction.SeeTarget, see(f.destAgent)
                )
                "ended" -> FollowStep(StepMark.End, "La sesión de $d se cerró.")
                "not-taken" -> FollowStep(
                    StepMark.Wait, Encargo.texto("noAviso", mapOf("destino" to f.destAgent))!!,
                    StepAction.SeeTarget, see(f.destAgent)
                )
                "revoked" -> FollowStep(StepMark.End, "Lo cortaste.")
                else -> FollowStep(StepMark.Now, item.stateText)
            }
        )
        val done = item.state == "done"
        // Items without `doneAt` fall back to `updatedAt` as the answer time.
        val doneAt = item.doneAt ?: item.updatedAt
        // El origen ya volvió a esperar después de la respuesta: se la contó.
        val told = done && originLive == "waiting" && originSince >= doneAt
        // After an answer: a working origin is reading it. An origin that has told the user shows
        // as done. More than 60 s after the answer without either gives a warning; sooner, it is
        // still reading.
        if (done) {
            steps.add(
                when {
                    originLive == "working" -> FollowStep(StepMark.Now, "$o está leyendo la respuesta…")
                    told -> FollowStep(StepMark.Done, "$o te cuenta lo que encontró en «Lo que dijo».")
                    now - doneAt > 60_000L -> FollowStep(
                        StepMark.Warn, "$o todavía no la leyó: pedíselo desde el compositor."
                    )
                    else -> FollowStep(StepMark.Now, "$o está leyendo la respuesta…")
                }
            )
        } else if (item.active) {
            steps.add(FollowStep(StepMark.Wait, "Te llega la revisión acá"))
        }
        // The card ends only when the item is inactive, so a done but still-active item keeps its
        // footer.
        val over = !item.active
        return FollowCard(
            title, steps,
            if (over) null else "Podés cerrar la app: te aviso cuando $d conteste.", over, told,
            if (done) "Revisión de $d · respondió ${clock(doneAt, offsetMs)}" else title
        )
    }

    fun chip(
        g: EncargoGrant,
        origen: String?,
        offsetMs: Long,
        names: Map<String, String> = emptyMap()
    ): String {
        val hasta = EncargoApp.hhmm(g.exp, offsetMs)
        // Counts as used up by state or by count, the same test as `exhausted`; both branches fill
        // an `Encargo.texto` template.
        val s = if (g.state == "exhausted" || g.used >= g.max)
            Encargo.texto("agotado", mapOf(
                "origen" to origen, "max" to g.max, "hasta" to hasta
            ))!!
        else Encargo.texto("chip", mapOf(
            "used" to g.used, "max" to g.max, "hasta" to hasta
        ))!!
        // When the grant also targets other servers, their display names are appended, with the
        // names map passed to `serverName`.
        val others = g.otherServers
        return s + if (others.isEmpty()) "" else " · destinos en " +
            others.joinToString(", ") { EncargoApp.serverName(it, names) }
    }

    fun exhausted(g: EncargoGrant) = g.state == "exhausted" || g.used >= g.max

    /**
     * Builds the question asked before cutting a permission from the "cortarPregunta" template,
     * with origin and destination filled in.
     */
    fun cutQuestion(origen: String?, destino: String?): String =
        Encargo.texto("cortarPregunta", mapOf("origen" to origen, "destino" to destino))!!
}
