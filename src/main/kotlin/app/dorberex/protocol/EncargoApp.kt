/*
 * Turns the JSON answers of the `encargos.*` methods into the app's model objects, and builds the
 * Spanish texts that the grant sheet, the desde-cero sheet, the cards and the organization
 * settings show. Parsing is lenient: private readers treat a missing or wrong-typed field as null.
 * A parser drops a whole record only when an identifying field such as a hash, an id, ref or state
 * is absent, and fills counters with zero otherwise. The permission checks read an OrgView, and a
 * null view grants them. The text builders rely on Encargo to clean and cut labels, and on hhmm
 * for clock times shifted by the caller's offset; the object keeps no mutable state.
 */
package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The `encargos.*` surface the app drives: the texts of the sheets and cards,
 * the parsing of what the server answers, and the checks the forms run.
 */
object EncargoApp {
    const val MENU = "Permitir encargos…"
    const val TITLE = "Permitir encargos"
    const val CONFIRM = "Permitir"
    const val REVOKE = "Revocar"
    const val TARGETS = "Destinos"
    const val NO_TARGETS = "No hay otras sesiones que puedas usar como destino."
    const val RECEIVE = "Recibir encargos"
    const val RECEIVE_HINT =
        "Que el agente de otra sesión, de este servidor o de otro tuyo o de tu organización, le escriba pedidos a las sesiones de este servidor, dentro de un permiso que una persona confirma con biometría. Viene apagado; al apagarlo se revocan todos los permisos."
    const val RECEIVE_ADMIN = "Con organización lo prende o lo apaga un admin."
    const val CARDS = "Encargos"
    const val INCOMING = "Recibió un encargo"
    const val ASKED = "Pedido"
    const val ANSWERED = "Respuesta"
    const val REPARTIR_SIN_RESPUESTA =
        "No llegó la respuesta del servidor: puede que se haya repartido. Mirá Fijadas (el permiso quedó cortado)."

    // Choices the grant form offers.
    val MAX_OPTIONS = listOf(3, 5, 10, 20, 50)
    /**
     * Every value in these option lists falls inside the range formProblem accepts (max 1..50,
     * hours 1..8, minutes 1..120, consultas 1..100), so a picked option never fails the form
     * check.
     */
    val HORAS_OPTIONS = listOf(1, 2, 4, 8)
    /**
     * minLabel shows 60 and 120 as "1 h" and "2 h", and shows 10 and 30 as minutes.
     */
    val MIN_OPTIONS = listOf(10, 30, 60, 120)
    val CONSULTAS_OPTIONS = listOf(10, 20, 50, 100)
    /**
     * A lote id must be "l-" followed by 8 to 16 letters, digits, underscores or hyphens, or
     * lote() rejects the whole reference; for example "l-abc" has only three characters after the
     * prefix and fails.
     */
    private val LOTE_ID = Regex("^l-[A-Za-z0-9_-]{8,16}$")

    // Encargos desde cero (`encargos.desdeCero`): open an agent on a copy of
    // the session's repo and hand it the first pedido.
    const val DESDE_CERO_TITLE = "Sesión nueva"
    const val DESDE_CERO_SUB =
        "Abre un agente con una copia del repo de esta sesión y le pasa el primer pedido. Por ahora, solo en el servidor de esta sesión."
    const val DESDE_CERO_AGENTE = "Agente"
    const val DESDE_CERO_AGENTES_HINT =
        "Solo Claude Code y Grok: Codex, Qwen y Antigravity no aceptan un id de sesión fijado de antemano, y sin eso el permiso no puede nombrar a la sesión nueva."
    const val DESDE_CERO_CARPETA = "Dónde"
    const val DESDE_CERO_PEDIDO = "Qué le pedís"
    const val DESDE_CERO_PREVIEW = "Ver lo que le llega"
    const val DESDE_CERO_NO_AGENT = "no está instalado o no tiene cuenta en este servidor"
    const val DESDE_CERO_SIN_URL = "Esta sesión no tiene un remoto que se pueda clonar."

    /** RPC timeout of `encargos.desdeCero` and `encargos.repartir`; see [rpcTimeout]. */
    const val DESDE_CERO_TIMEOUT_MS = 240_000L

    /**
     * Thirty minutes in milliseconds: 30 × 60 000 = 1 800 000.
     */
    const val REPARTIR_BORRADOR_MS = 30L * 60_000L

    const val REPARTIR_NUEVA_SIN_RESPUESTA =
        "No llegó la respuesta del servidor: puede que se haya repartido y abierto la sesión nueva (el permiso quedó cortado). Mirá la lista de sesiones y Fijadas antes de volver a intentar."

    const val REPARTIR_ABRIR_APARTE = "Abrir una desde cero…"

    const val DESDE_CERO_SIN_RESPUESTA =
        "El servidor no contestó a tiempo: puede que se haya abierto igual. Mirá la lista de sesiones antes de volver a intentar."

    /** Primera vez en esa carpeta, Claude Code pide confiar en ella antes de tomar el pedido. */
    const val DESDE_CERO_CONFIANZA =
        "Si es la primera vez en esa carpeta, Claude Code pide confiar en ella («Yes, I trust this folder») antes de leer el pedido: abrí la terminal y aceptalo."
    const val VER_TERMINAL = "Ver la terminal"

    const val DESDE_CERO_TARDA =
        "Se abrió, pero la sesión todavía no aparece en la lista: puede estar esperando que confíes en la carpeta. Mirá Sesiones en un rato."

    /** Default folder of the encargo copies. */
    const val COPIAS_HOME = "~/dorberex-encargos"

    const val CONFIANZA_YA = "Ya confié"
    const val CONFIANZA_SEGUIR = "Seguir igual"
    const val CONFIANZA_SEGUIR_HINT =
        "Si no confiás antes, Claude espera en su terminal hasta que alguien acepte: queda «Ver la terminal»."
    const val CONFIANZA_VOLVER =
        "Cuando toques “Sí, confío” en la terminal, volvé a la hoja: sigue como la dejaste."
    /**
     * A placeholder grant hash used to build the desde-cero preview before the real hash exists;
     * desdeCeroCheck swaps its skill path for the real one before comparing.
     */
    const val PREVIEW_HASH = "hash-del-permiso"

    const val PREFS_TITLE = "Preferencias para encargos"
    const val PREFS_HINT =
        "Un texto para los agentes que te hacen encargos («Respondé corto», «corré los tests antes de contestar»). Va dentro de cada permiso que des y el servidor de destino lo pone antes de cada pedido. Se guarda en el hub, en tu cuenta."
    const val PREFS_NO_ACCOUNT = "Entrá con Google para guardar tus preferencias."
    const val PREFS_GO = "Van tus preferencias"

    const val SKILLS_TITLE = "Skills que viajan"
    const val SKILLS_HINT =
        "Las skills de Claude Code de esta sesión que elijas viajan con el permiso: el destino las lee antes de cada pedido. No se instalan en su configuración y se borran al terminar el permiso."
    const val SKILLS_NONE = "Esta sesión no tiene skills."

    const val COPIAS_TITLE = "Copias de encargos"
    const val COPIA_BORRAR = "Borrar la copia"
    const val COPIA_EN_USO =
        "Hay una sesión abierta ahí: cerrala para borrarla."
    const val COPIA_VIGENTE =
        "Su permiso sigue vigente."
    const val COPIA_BORRAR_TEXT =
        "Se borra la carpeta con todo lo que tenga: lo que no se subió, se pierde."

    /** Hint under the admin's encargos toggle for a person of the organization. */
    const val ADMIN_HINT =
        "Con esto, el agente de otra sesión (de ese servidor o de otro de la organización) le puede escribir pedidos a sus sesiones, dentro de un permiso que esta persona confirma con biometría. Además, el servidor tiene que tener «Recibir encargos» prendido."

    const val OLD_SERVER =
        "este servidor todavía no tiene encargos: se actualiza solo en unas horas"

    // Lenient field readers: a missing field or one of the wrong kind reads as null.
    private fun JsonObject.optStr(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    /**
     * Quoted numbers are refused here: the string "5" reads as null rather than 5. optStr, by
     * contrast, returns the content of a number or boolean as text.
     */
    private fun JsonObject.optLong(k: String): Long? =
        (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.longOrNull

    /**
     * toInt() keeps only the low 32 bits, so 4294967297 (2^32 + 1) reads as 1.
     */
    private fun JsonObject.optInt(k: String): Int? = optLong(k)?.toInt()

    /**
     * Uses the same rule as optLong: only unquoted numbers count. An integer literal such as 3
     * reads as 3.0.
     */
    private fun JsonObject.optDouble(k: String): Double? =
        (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.doubleOrNull

    /**
     * Anything other than an object, JsonNull included, reads as null.
     */
    private fun JsonObject.optObj(k: String): JsonObject? = this[k] as? JsonObject

    /**
     * Only a bare true or false counts, and the quoted "true" reads as null; callers compare with
     * == true, so null falls to false.
     */
    private fun JsonObject.optBool(k: String): Boolean? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /**
     * Returns null when the element is not an object or lacks hash, from, from.agentId or
     * from.sessionId; every other field has a default. A missing state reads as "active" and
     * counters read as 0. An empty prefs string becomes null. skills stays null rather than empty
     * when the array is missing, and its non-string entries are dropped. copia is null unless it
     * has a carpeta. The targets array is walked twice, once for the list of session ids and once
     * for a session-to-agent map.
     */
    fun grant(e: JsonElement?): EncargoGrant? {
        val o = e as? JsonObject ?: return null
        val from = o.optObj("from") ?: return null
        val person = o.optObj("person")
        return EncargoGrant(
            o.optStr("hash") ?: return null,
            o.optStr("state") ?: "active",
            from.optStr("agentId") ?: return null,
            from.optStr("sessionId") ?: return null,
            (o["targets"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.optStr("sessionId") } ?: emptyList(),
            person?.optStr("sub"),
            person?.optStr("name"),
            o.optStr("deviceId"),
            o.optInt("max") ?: 0,
            o.optInt("used") ?: 0,
            o.optInt("maxMinPorEncargo") ?: 0,
            o.optInt("maxConsultas") ?: 0,
            o.optLong("exp") ?: 0L,
            o.optLong("createdAt") ?: 0L,
            o.optLong("revokedAt"),
            o.optStr("reason"),
            ((o["targets"] as? JsonArray)?.mapNotNull { t ->
                val x = t as? JsonObject ?: return@mapNotNull null
                // A target without a sessionId is left out of both the list and the map. A target
                // with a sessionId but no agentId stays in the list but is left out of the map. A
                // repeated session id keeps the last agentId, as toMap does.
                val sid = x.optStr("sessionId") ?: return@mapNotNull null
                x.optStr("agentId")?.let { sid to it }
            } ?: emptyList()).toMap(),
            o.optBool("crossServer") == true,
            o.optStr("prefs")?.takeIf { it.isNotEmpty() },
            (o["skills"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content },
            o.optObj("copia")?.let { c ->
                c.optStr("carpeta")?.let { GrantCopia(it, c.optBool("nueva") == true, c.optBool("borrada") == true) }
            },
        )
    }

    /**
     * Entries without carpeta are dropped, and an answer that is not an array gives an empty list.
     * createdAt defaults to 0 and enUso to false.
     */
    fun copias(e: JsonElement?): List<ServerCopia> =
        (e as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            ServerCopia(
                o.optStr("carpeta") ?: return@mapNotNull null,
                o.optLong("createdAt") ?: 0L,
                o.optStr("remoto"),
                o.optStr("grantHash"),
                o.optBool("enUso") ?: false,
            )
        } ?: emptyList()

    /**
     * Parses one end of an encargo. It needs agentId and sessionId or the result is null, and that
     * null makes item, lotes and their fallos drop the record; an empty account reads as null.
     */
    private fun side(e: JsonElement?): EncargoSide? {
        val o = e as? JsonObject ?: return null
        return EncargoSide(
            o.optStr("agentId") ?: return null,
            o.optStr("sessionId") ?: return null,
            o.optStr("agent"),
            o.optStr("label"),
            o.optStr("server"),
            o.optStr("account")?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * The id must match LOTE_ID. titulo is read only when it is a JSON string and passes through
     * Encargo.loteTitulo, with "" when that gives null. total is kept only when positive, and tipo
     * only when it is one of Encargo.REPARTIR_PLANTILLAS. For example
     * {"id":"l-abcdefgh","total":0} gives a null total.
     */
    fun lote(e: JsonElement?): EncargoLoteRef? {
        val o = e as? JsonObject ?: return null
        val id = o.optStr("id")?.takeIf { LOTE_ID.matches(it) } ?: return null
        val t = (o["titulo"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        return EncargoLoteRef(
            id,
            Encargo.loteTitulo(t) ?: "",
            o.optInt("total")?.takeIf { it > 0 },
            o.optStr("tipo")?.takeIf { it in Encargo.REPARTIR_PLANTILLAS },
        )
    }

    /**
     * Each entry needs a valid lote id, a from side and a grantHash. A missing total becomes 0
     * here, although lote() leaves it null.
     */
    fun lotes(e: JsonElement?): List<LoteInfo> =
        (e as? JsonArray)?.mapNotNull { x ->
            val o = x as? JsonObject ?: return@mapNotNull null
            val r = lote(o) ?: return@mapNotNull null
            val from = side(o["from"]) ?: return@mapNotNull null
            LoteInfo(
                r.id,
                r.titulo,
                r.tipo,
                r.total ?: 0,
                o.optStr("grantHash") ?: return@mapNotNull null,
                from,
                o.optLong("sentAt") ?: 0L,
                (o["fallos"] as? JsonArray)?.mapNotNull { f ->
                    val fo = f as? JsonObject ?: return@mapNotNull null
                    // A fallo without a valid to side is dropped. code defaults to "envio", and
                    // the error text is cut to its first 300 characters.
                    val to = side(fo["to"]) ?: return@mapNotNull null
                    LoteFallo(to, fo.optStr("code") ?: "envio", (fo.optStr("error") ?: "").take(300))
                } ?: emptyList(),
            )
        } ?: emptyList()

    /**
     * state, ref, from and to are required. updatedAt falls back to sentAt and then to 0, and a
     * missing stateText is derived from state through Encargo.stateText. A missing grantHash
     * becomes "" instead of dropping the card.
     */
    fun item(e: JsonElement?): EncargoItem? {
        val o = e as? JsonObject ?: return null
        val state = o.optStr("state") ?: return null
        val c = o.optObj("cost")
        return EncargoItem(
            o.optStr("ref") ?: return null,
            o.optStr("grantHash") ?: "",
            o.optInt("n") ?: 0,
            o.optInt("max") ?: 0,
            state,
            o.optStr("stateText") ?: Encargo.stateText(state),
            side(o["from"]) ?: return null,
            side(o["to"]) ?: return null,
            o.optObj("person")?.optStr("name"),
            o.optLong("sentAt") ?: 0L,
            o.optLong("updatedAt") ?: o.optLong("sentAt") ?: 0L,
            o.optLong("expiresAt") ?: 0L,
            o.optLong("takenAt"),
            o.optLong("doneAt"),
            o.optInt("consultas") ?: 0,
            o.optInt("maxConsultas") ?: 0,
            o.optInt("chars") ?: 0,
            o.optInt("answerChars") ?: 0,
            c?.let {
                // The cost is built whenever the cost object exists, even if all five amounts are
                // null; cardCost then returns null for it.
                EncargoCost(it.optDouble("from"), it.optDouble("to"), it.optDouble("fromNow"), it.optDouble("toNow"), it.optDouble("toAfter"))
            },
            o.optStr("reason"),
            o.optStr("text"),
            o.optStr("answer"),
            o.optBool("nueva") == true,
            o.optStr("start"),
            o.optBool("confianza") == true,
            lote(o["lote"]),
            o.optBool("sinCuota") == true,
        )
    }

    /**
     * Why an encargos call failed for lack of support: "no-hub" when the server
     * has no hub, "unsupported" when it doesn't know the method; null otherwise.
     */
    fun offReason(e: Throwable): String? = when {
        // no-hub is recognised by the RpcException code. unsupported is recognised only by the
        // Spanish phrase inside the message, so any message without that phrase gives null.
        e is RpcException && e.code == "no-hub" -> "no-hub"
        e.message?.contains("método desconocido") == true -> "unsupported"
        else -> null
    }

    /** Own servers (no share) always; a shared one only with "use" access. */
    fun usable(share: ShareInfo?): Boolean = share == null || share.access == "use"

    /** Can a session of [agent] be a target: not in [Encargo.NO_TARGET], on a usable server. */
    fun targetable(agent: String?, share: ShareInfo?): Boolean =
        (agent ?: "claude") !in Encargo.NO_TARGET && usable(share)

    /** The view's own entry in the organization's people list. */
    private fun meOf(view: OrgView): JsonObject? =
        view.list["people"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { it["sub"]?.jsonPrimitive?.contentOrNull == view.sub }

    /**
     * A null view returns true without reading the organization. Otherwise Encargo.receives
     * decides, from the role, the viewer's own encargos entry (null when the viewer is missing
     * from people) and the agent ids of the organization's servers. meOf uses the throwing
     * jsonArray and jsonObject accessors, so a people field that is not an array of objects raises
     * an exception instead of reading as null.
     */
    fun allowed(view: OrgView?, agentId: String): Boolean {
        if (view == null) return true
        val me = meOf(view)
        return Encargo.receives(view.role, me?.get("encargos"), view.servers.map { it.agentId }, agentId)
    }

    /**
     * Returns the viewer's sub only for a shared server; for an own server (share null) the result
     * is null whatever the view.
     */
    fun person(view: OrgView?, share: ShareInfo?): String? =
        if (share != null) view?.sub else null

    /**
     * Tries a non-empty string name, then a non-empty string email, then the raw sub. A name that
     * is not a string, such as a number, is skipped.
     */
    fun personaName(view: OrgView?): String? {
        if (view == null) return null
        val me = meOf(view)
        fun f(k: String): String? =
            (me?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }
        return f("name") ?: f("email") ?: view.sub
    }

    /**
     * True without a view, for a server the organization does not list, or for an admin; a
     * non-admin cannot configure an organization server.
     */
    fun canConfigure(view: OrgView?, agentId: String): Boolean =
        view == null || view.servers.none { it.agentId == agentId } || view.admin

    /**
     * True without a view, when the grant names no person, when the viewer's sub is the grant's
     * person, or for an admin.
     */
    fun canRevoke(view: OrgView?, g: EncargoGrant): Boolean =
        view == null || g.personSub == null || g.personSub == view.sub || view.admin

    /**
     * The checks run in order and only the first failure is returned, so a form with no targets
     * and max 0 reports only the targets message. The limits are 1 to 8 targets, max 1..50, horas
     * 1..8, minPorEncargo 1..120 and consultas 1..100.
     */
    fun formProblem(f: EncargoForm): String? = when {
        f.targets.isEmpty() -> "Elegí al menos un destino."
        f.targets.size > 8 -> "Hasta 8 destinos."
        f.max !in 1..50 -> "Entre 1 y 50 pedidos."
        f.horas !in 1..8 -> "Dura como mucho 8 h."
        f.minPorEncargo !in 1..120 -> "Cada encargo, entre 1 y 120 min."
        f.consultas !in 1..100 -> "Entre 1 y 100 consultas."
        else -> null
    }

    fun horasLabel(h: Int): String = "$h h"

    /**
     * Only whole hours become "h": 120 gives "2 h", 90 gives "90 min", and 30 gives "30 min"
     * because it is under 60.
     */
    fun minLabel(m: Int): String = if (m >= 60 && m % 60 == 0) "${m / 60} h" else "$m min"

    /**
     * Joins the agent name (cut to 24), the label (cut to 40, "sesión" when empty) and an optional
     * " en server" (cut to 32, "otro servidor" when empty) with " · ". A null server adds nothing.
     */
    fun sessionName(agent: String?, label: String?, server: String? = null): String {
        val name = Encargo.clean(Encargo.agentName(agent), 24)
        val shown = Encargo.clean(label, 40).ifEmpty { "sesión" }
        val where = server?.let { " en ${Encargo.clean(it, 32).ifEmpty { "otro servidor" }}" } ?: ""
        return "$name · $shown$where"
    }

    /**
     * Tries the caller's name map, then the name the other side declared, then the first eight
     * characters of the agent id. A blank string counts as missing.
     */
    fun serverName(agentId: String, names: Map<String, String>, declared: String? = null): String =
        names[agentId]?.takeIf { it.isNotBlank() } ?: declared?.takeIf { it.isNotBlank() } ?: agentId.take(8)

    /**
     * Null when both ends share an agent id. Otherwise it names the server of the end that is not
     * the given session, so the sender sees the target's server and the receiver sees the
     * sender's.
     */
    fun otherServer(e: EncargoItem, sessionId: String, names: Map<String, String>): String? {
        if (e.from.agentId == e.to.agentId) return null
        return if (e.from.sessionId == sessionId) serverName(e.to.agentId, names, e.to.server)
        else serverName(e.from.agentId, names, e.from.server)
    }

    /**
     * Chooses the verb by list size: one server gives "todavía no tiene", and any other size, zero
     * included, gives "todavía no tienen".
     */
    fun crossUpdate(servers: List<String>): String =
        "Para encargar a sesiones de otro servidor, actualizá ${servers.joinToString(", ")}: " +
            (if (servers.size == 1) "todavía no tiene" else "todavía no tienen") +
            " encargos entre servidores (se actualiza solo en unas horas)."

    /**
     * Returns four lines for the confirmation sheet. The first names the single target, or with
     * several prints the count followed by every name; hhmm arrives already formatted as the
     * expiry clock.
     */
    fun summary(from: String, targets: List<String>, f: EncargoForm, hhmm: String): List<String> = listOf(
        "El agente de $from va a poder escribirle pedidos a " +
            (if (targets.size == 1) targets[0] else "${targets.size} sesiones: ${targets.joinToString(", ")}") +
            ", y leer lo que contesten.",
        "Hasta ${plural(f.max, "pedido", "pedidos")} durante ${horasLabel(f.horas)} (vence $hhmm). " +
            "Cada encargo dura hasta ${minLabel(f.minPorEncargo)} y se consulta hasta ${plural(f.consultas, "vez", "veces")}.",
        "Solo escribe cuando el destino espera: nunca acepta permisos, ni cancela, retoma o mueve sesiones. Cada pedido llega con su procedencia y lo ves en Resultado.",
        "Lo podés revocar cuando quieras desde el chip de la sesión.",
    )

    /**
     * When Encargo.clean leaves the label empty, "esta sesión" is used; n picks "sesión" or
     * "sesiones" through plural.
     */
    fun reason(fromLabel: String?, n: Int): String =
        "permitir encargos de ${Encargo.clean(fromLabel, 40).ifEmpty { "esta sesión" }} a ${plural(n, "sesión", "sesiones")}"

    /** Clock time of [ms] shifted by [offsetMs], as HH:MM. */
    fun hhmm(ms: Long, offsetMs: Long): String {
        // mod keeps the value in 0..86 399 999 even when ms + offsetMs is negative. For example,
        // ms 3 600 000 with offset −7 200 000 gives −3 600 000, which mod a day is 82 800 000, or
        // 1380 minutes, and prints "23:00".
        val min = (ms + offsetMs).mod(86_400_000L) / 60_000
        return "${(min / 60).toString().padStart(2, '0')}:${(min % 60).toString().padStart(2, '0')}"
    }

    /**
     * Encargo.chip gets used, max and the expiry clock. When the grant has targets on other
     * servers, their names follow " · destinos en ", each resolved through serverName.
     */
    fun chip(g: EncargoGrant, offsetMs: Long, names: Map<String, String> = emptyMap()): String {
        val others = g.otherServers
        return Encargo.chip(g.used, g.max, hhmm(g.exp, offsetMs)) +
            (if (others.isEmpty()) "" else " · destinos en ${others.joinToString(", ") { serverName(it, names) }}")
    }

    fun badge(e: EncargoItem, server: String?): String =
        Encargo.badge(e.from.agent, e.from.label, server, e.personName)

    /**
     * A same-server encargo gets the caller's own server name; otherwise the sender's server is
     * resolved through serverName.
     */
    fun fromServer(e: EncargoItem, own: String, names: Map<String, String>): String =
        if (e.from.agentId == e.to.agentId) own else serverName(e.from.agentId, names, e.from.server)

    /**
     * Shows the count at the moment of asking, for example "lleva 3/10".
     */
    fun revokeText(g: EncargoGrant): String =
        "El agente de esta sesión no va a poder mandar más encargos (lleva ${g.used}/${g.max}). Los que están en curso quedan revocados; lo que ya se escribió en el destino queda."

    /**
     * The viewer's session sets the direction. As sender, the title names the target; otherwise it
     * names the sender and marks it as declared. otherServer adds a server name only across
     * servers.
     */
    fun cardTitle(e: EncargoItem, sessionId: String, names: Map<String, String> = emptyMap()): String {
        val other = otherServer(e, sessionId, names)
        return if (e.from.sessionId == sessionId) "Encargo a ${sessionName(e.to.agent, e.to.label, other)}"
        else "Encargo de ${sessionName(e.from.agent, e.from.label, other)} (declarado)"
    }

    /**
     * After the count and the send time, it shows the finish time when doneAt is set, otherwise
     * the expiry only while the encargo is active, otherwise nothing. The person part appears only
     * when there is a name.
     */
    fun cardMeta(e: EncargoItem, offsetMs: Long): String =
        listOfNotNull(
            "${e.n}/${e.max}",
            "enviado ${hhmm(e.sentAt, offsetMs)}",
            e.doneAt?.let { "terminó ${hhmm(it, offsetMs)}" }
                ?: if (e.active) "vence ${hhmm(e.expiresAt, offsetMs)}" else null,
            "${e.consultas}/${e.maxConsultas} consultas",
            e.personName?.let { "en nombre de ${Encargo.clean(it, 40)}" },
        ).joinToString(" · ")

    /**
     * The origin amount takes fromNow over from. The destination takes toAfter, then toNow, then
     * to. Amounts are rounded to cents with Math.rint, which rounds halves to even; for example
     * 1.2345 becomes 123 cents and "US$1.23".
     */
    fun cardCost(e: EncargoItem): String? {
        val c = e.cost ?: return null
        val from = c.fromNow ?: c.from
        val to = c.toAfter ?: c.toNow ?: c.to
        fun usd(v: Double): String {
            val cents = Math.rint(v * 100).toLong()
            return "US\$${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
        }
        val parts = listOfNotNull(
            from?.let { "origen ${usd(it)}" },
            to?.let { "destino ${usd(it)}" },
        )
        return if (parts.isEmpty()) null else "Costo: ${parts.joinToString(" · ")}"
    }

    /**
     * server and bio are the names shown for the server and for the biometric method. For
     * forbidden and for unknown codes, the server's own message is used with its first letter
     * capitalised, with a fixed sentence when that message is null or blank.
     */
    fun errorText(code: String?, message: String?, server: String, bio: String): String = when (code) {
        "other-org" -> "Los encargos entre servidores son dentro de la misma organización."
        "server-key" -> "La clave de un servidor no coincide con la que tiene este dispositivo: emparejalo de nuevo."
        "no-hub", "unsupported" ->
            if (code == "no-hub") "Los encargos piden $server conectado a un hub."
            else "$server todavía no tiene encargos: se actualiza solo en unas horas."
        "other-server" -> "$server no está en este permiso."
        "encargos-off" ->
            "$server no recibe encargos: prendé «Recibir encargos» en los ajustes del servidor (dueño o admin)."
        "canceled" -> "$bio cancelado: no se dio el permiso."
        "version" ->
            "La sesión de origen cambió de versión (rama o commit) desde que abriste la hoja: volvé a abrirla."
        "needs-uv" -> "Hace falta confirmar este permiso con $bio (el desbloqueo de 10 minutos no alcanza)."
        "desde-cero-off" -> "$server todavía no abre sesiones nuevas para encargos: se actualiza solo en unas horas."
        "forbidden" ->
            message?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() }
                ?: ("recibir encargos en este servidor lo habilita un admin".replaceFirstChar { it.uppercase() } + ".")
        "needs-registration" ->
            "Este dispositivo no tiene $bio registrado en $server: desbloqueá el servidor una vez y probá de nuevo."
        else ->
            message?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() }
                ?: "No se pudo: $server no contestó."
    }

    fun desdeCeroMenu(server: String): String =
        "＋ Sesión nueva en ${Encargo.clean(server, 32).ifEmpty { "este servidor" }}…"

    /**
     * The rama and atras parts are optional; an atras of 0 or null adds nothing, while 2 adds "2
     * atrás".
     */
    fun copiaLine(c: Encargo.Copia): String =
        listOfNotNull(
            "Ya hay una copia en ${AgentStart.homeShort(c.carpeta)}",
            c.rama?.let { "rama ${Encargo.clean(it, 60)}" },
            c.atras?.takeIf { it > 0 }?.let { "$it atrás" },
        ).joinToString(" · ")

    fun cloneLine(remoto: String?, carpeta: String, agente: String?): String =
        "Clonar ${Encargo.remotoCorto(remoto) ?: "el repo"} en $carpeta y arrancar ${Encargo.agentShort(agente)}"

    fun desdeCeroSend(bio: String): String = "Abrir con $bio"

    fun desdeCeroReason(fromLabel: String?, agente: String?): String =
        "abrir ${Encargo.agentShort(agente)} para encargos de ${Encargo.clean(fromLabel, 40).ifEmpty { "esta sesión" }}"

    fun desdeCeroDone(agente: String?, carpeta: String): String =
        "✓ ${Encargo.agentShort(agente)} arrancó en ${AgentStart.homeShort(carpeta)}"

    /** Opening a session (alone or while repartiendo) gets the long timeout. */
    fun rpcTimeout(method: String): Long =
        if (method == "encargos.desdeCero" || method == "encargos.repartir") DESDE_CERO_TIMEOUT_MS else 60_000L

    /** Is [cwd] an encargo copy folder (the default one or one named like it)? */
    fun repartirDescartable(cwd: String?): Boolean {
        if (cwd == null) return false
        // Trailing slashes are trimmed first. So "~/dorberex-encargos/" equals COPIAS_HOME and
        // "/home/x/dorberex-encargos" matches by suffix, while "/a/dorberex-encargos-2" matches
        // neither.
        val c = cwd.trimEnd('/')
        return c == COPIAS_HOME || c.endsWith("/dorberex-encargos")
    }

    fun repartirNuevaTitulo(server: String): String = "＋ Una sesión nueva en $server, desde cero"

    fun repartirNuevaSub(remoto: String?): String =
        "Clona ${remoto ?: "el repo"} y abre un agente con este pedido, en la misma confirmación."

    fun repartirNuevaResumen(server: String, agente: String): String =
        "Una es nueva: $server clona el repo y abre ${Encargo.agentShort(agente)} ahí."

    fun repartirDosToques(bio: String): String = "¿Sumar una sesión nueva? Se abre desde cero, con otro $bio."

    fun desdeCeroAvisarLine(avisar: Boolean, origen: String?): String =
        if (avisar) "${Encargo.agentShort(origen)} recibe un aviso con la referencia del encargo para esperar la respuesta."
        else "La respuesta la ves en la tarjeta del encargo (Resultado de esta sesión): ${Encargo.agentShort(origen)} no está en una terminal de dorberex para avisarle."

    /**
     * Only "ocupado" and "error" produce a text; any other origen, null included, gives null.
     */
    fun desdeCeroOrigenText(origen: String?, agent: String?): String? = when (origen) {
        "ocupado" -> "${Encargo.agentShort(agent)} estaba ocupado y no recibió el aviso: la respuesta la ves en la tarjeta del encargo."
        "error" -> "No se pudo avisarle a ${Encargo.agentShort(agent)}: la respuesta la ves en la tarjeta del encargo."
        else -> null
    }

    /**
     * Only the skill names (the first of each pair) count toward the limit, together with the
     * prefs text as read by Encargo.prefs; null skills count as none.
     */
    fun pedidoMax(form: EncargoForm): Int =
        Encargo.pedidoMax(Encargo.prefs(form.prefs), (form.skills ?: emptyList()).map { it.first })

    fun confianzaPaso(carpeta: String): String =
        "La primera vez, Claude Code pregunta si confiás en ${AgentStart.homeShort(carpeta)}. " +
            "Abrilo una vez y tocá “Sí, confío”."

    fun confianzaAbrir(carpeta: String): String = "Abrir Claude en ${AgentStart.homeShort(carpeta)}"

    /**
     * Requires agente, and carpeta defaults to COPIAS_HOME. paso is true only for a literal true.
     * confiada stays null when absent, so callers can tell an unknown state from false.
     */
    fun confianza(r: JsonElement?): Confianza? {
        val o = r as? JsonObject ?: return null
        val agente = o.optStr("agente") ?: return null
        val confiada = o.optBool("confiada")
        return Confianza(
            agente,
            o.optStr("carpeta") ?: COPIAS_HOME,
            o.optBool("paso") == true,
            confiada,
        )
    }

    /**
     * carpeta is sent only when given. crear is added only when asked for and no carpeta was
     * given, so crear=true with carpeta "~/x" sends only agente and carpeta.
     */
    fun confianzaParams(agente: String, carpeta: String?, crear: Boolean = false): JsonObject =
        buildJsonObject {
            put("agente", agente)
            carpeta?.let { put("carpeta", it) }
            if (crear && carpeta == null) put("crear", true)
        }

    /**
     * Stops the flow only when the server reported a pending trust step and the user has not
     * chosen to go on; a null check never stops it.
     */
    fun confianzaFrena(c: Confianza?, seguir: Boolean): Boolean = c?.paso == true && !seguir

    /**
     * Null when the preview [shown] (built with [PREVIEW_HASH]) is still what
     * goes out as [text] once the real [grantHash] takes its place.
     */
    fun desdeCeroCheck(shown: String?, text: String, grantHash: String): String? {
        // With no preview shown there is nothing to compare. Every occurrence of the placeholder's
        // skill folder (skillRuta with an empty name, minus "/SKILL.md") is replaced by the real
        // grant's folder, and any remaining difference from text returns the warning.
        if (shown == null) return null
        val real = shown.replace(
            Encargo.skillRuta(PREVIEW_HASH, "").removeSuffix("/SKILL.md"),
            Encargo.skillRuta(grantHash, "").removeSuffix("/SKILL.md"),
        )
        return if (real == text) null
        else "Lo que le llega cambió desde que lo viste: revisalo y volvé a tocar."
    }

    /** A random UUID v4, for a session id fixed in advance. */
    fun newSessionId(random: ByteArray = Crypto.randomBytes(16)): String {
        // copyOf(16) pads a shorter array with zeros and cuts a longer one. Byte 6 gets version
        // nibble 4 and byte 8 gets the variant bits 10, as a version 4 UUID requires; the hex
        // string is then split 8-4-4-4-12.
        val b = random.copyOf(16).also {
            it[6] = ((it[6].toInt() and 0x0f) or 0x40).toByte()
            it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
        }
        val h = b.toHex()
        return listOf(h.substring(0, 8), h.substring(8, 12), h.substring(12, 16), h.substring(16, 20), h.substring(20)).joinToString("-")
    }

    /** Four hex digits from two random bytes. */
    fun hex4(random: ByteArray = Crypto.randomBytes(2)): String = random.copyOf(2).toHex()

    /**
     * Hands each book's anuncio to Encargo.prefsReady, which makes the decision; skillsReady below
     * does the same with Encargo.skillsReady.
     */
    fun prefsReady(books: List<EncargoBook>): Boolean =
        Encargo.prefsReady(books.map(EncargoBook::anuncio))

    fun skillsReady(books: List<EncargoBook>): Boolean =
        Encargo.skillsReady(books.map(EncargoBook::anuncio))

    /**
     * Counts UTF-16 characters against 1000; for example "Respondé corto" shows "14/1000".
     */
    fun prefsCount(texto: String): String =
        "${texto.length}/1000"

    fun skillsMax(): String =
        "Hasta 8 skills por permiso."

    /**
     * Any origen other than "proyecto" is labelled as coming from the account.
     */
    fun skillMeta(k: EncargoSkill): String =
        listOf(
            if (k.origen == "proyecto") "del proyecto" else "de tu cuenta",
            plural(k.files.size, "archivo", "archivos"),
            kb(k.bytes),
        ).joinToString(" · ")

    /**
     * Below 1024 it shows bytes; from 1024 up it rounds up to whole KB, so 1025 bytes gives 2 KB
     * and 2048 gives 2 KB.
     */
    private fun kb(b: Long): String = if (b < 1024L) "$b B" else "${(b + 1023) / 1024} KB"

    /**
     * An answer that is not an object gives two empty lists. Each skill also needs a hash, and
     * origen defaults to "usuario"; files and omitidos drop entries without a path, and their
     * sizes and reasons default to 0 and "".
     */
    fun skills(r: JsonElement?): EncargoSkills {
        val o = r as? JsonObject ?: return EncargoSkills(emptyList(), emptyList())
        val ks = (o["skills"] as? JsonArray)?.mapNotNull { v ->
            val k = v as? JsonObject ?: return@mapNotNull null
            // A skill whose name fails [Encargo.skillNameOk] is dropped whole.
            val name = k.optStr("name")?.takeIf(Encargo::skillNameOk) ?: return@mapNotNull null
            EncargoSkill(
                name,
                k.optStr("description"),
                k.optStr("origen") ?: "usuario",
                k.optStr("hash") ?: return@mapNotNull null,
                k.optLong("bytes") ?: 0L,
                (k["files"] as? JsonArray)?.mapNotNull { f ->
                    val y = f as? JsonObject ?: return@mapNotNull null
                    SkillFile(y.optStr("path") ?: return@mapNotNull null, y.optLong("bytes") ?: 0L)
                } ?: emptyList(),
                (k["omitidos"] as? JsonArray)?.mapNotNull { f ->
                    val y = f as? JsonObject ?: return@mapNotNull null
                    SkillOmitido(y.optStr("path") ?: return@mapNotNull null, y.optStr("motivo") ?: "")
                } ?: emptyList(),
            )
        } ?: emptyList()
        // Lists the skills the server left out. name is required, origen may be null and motivo
        // defaults to "".
        val om = (o["omitidas"] as? JsonArray)?.mapNotNull { v ->
            val y = v as? JsonObject ?: return@mapNotNull null
            SkillOmitida(y.optStr("name") ?: return@mapNotNull null, y.optStr("origen"), y.optStr("motivo") ?: "")
        } ?: emptyList()
        return EncargoSkills(ks, om)
    }

    fun copiaBorrarAsk(carpeta: String): String =
        "¿Borrar ${AgentStart.homeShort(carpeta)}?"

    fun copiaBorrada(carpeta: String): String =
        "✓ Se borró ${AgentStart.homeShort(carpeta)}"

    /** Whether the hub reports the encargos flag for `me`; null without a `me` object. */
    fun supported(orgStatus: JsonElement?): Boolean? {
        // Null when there is no me object. True when encargos is a boolean, or the string "true"
        // or "false", since contentOrNull reads quoted values too. False when it is missing, null
        // or anything else.
        val me = (orgStatus as? JsonObject)?.get("me") as? JsonObject ?: return null
        return (me["encargos"] as? JsonPrimitive)?.let {
            it.contentOrNull == "true" || it.contentOrNull == "false"
        } ?: false
    }

    /**
     * Admins and owners always have encargos. A member has them on every server with encargosAll,
     * or else only on the listed agent ids; other roles never do.
     */
    fun has(p: TeamPerson, agentId: String): Boolean =
        when (p.role) {
            "member" -> p.encargosAll || p.encargos.contains(agentId)
            "admin", "owner" -> true
            else -> false
        }

    /**
     * Only members get a per-server choice; has treats admins and owners as always on.
     */
    fun picks(p: TeamPerson): Boolean =
        p.role == "member"

    /**
     * A member's server ids are resolved through names, falling back to the first eight characters
     * of the id; any unknown role is labelled as a reader who never receives.
     */
    fun label(p: TeamPerson, names: Map<String, String>): String =
        when (p.role) {
            "owner", "admin" -> "siempre (admin)"
            "member" -> when {
                p.encargosAll -> "en todos sus servidores"
                p.encargos.isEmpty() -> "en ningún servidor"
                else -> "en ${p.encargos.joinToString(", ") { names[it] ?: it.take(8) }}"
            }
            else -> "nunca (lector)"
        }
}
