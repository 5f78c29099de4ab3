/*
 * Holds one server's encargo state as an immutable snapshot: grants keyed by hash, encargo items
 * keyed by ref, lotes keyed by id, and the receive and capability config. A status reply goes
 * through withList and live events go through withEvent, and each returns a modified copy. chip,
 * incoming, cards and stamp read those maps filtered by session id. anuncio builds the local
 * config to announce, and prefsReady and skillsReady test that same object through Encargo.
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
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Estado de la capa encargos de un server: grants, encargos (por su ref) y
 * config.
 */
data class EncargoBook(
    val supported: Boolean? = null,
    // encargos.config — null = sin conocer
    val receive: Boolean? = null,
    val canReceive: Boolean? = null,
    val grants: Map<String, EncargoGrant> = emptyMap(),
    val items: Map<String, EncargoItem> = emptyMap(),     // por ref
    val off: String? = null,
    val crossServer: Boolean? = null,
    val notaReady: Boolean? = null,
    val quick: Boolean? = null,
    val inicio: Boolean? = null,
    val receiveAt: Long? = null,
    val receiveVia: String? = null,
    val desdeCero: Boolean? = null,
    val prefsMax: Int? = null, // tope de preferencias
    val skills: Int? = null,
    val copias: List<ServerCopia> = emptyList(),
    val confianza: Boolean? = null,
    val repartir: Boolean? = null,
    val lotes: Map<String, LoteInfo> = emptyMap(), // lotes por id
    val repartirDesdeCero: Boolean? = null,
) {

    /** Config local a anunciar. */
    fun anuncio(): JsonObject = buildJsonObject {
        // Null numbers are left out rather than written as JSON null, so prefsMax = 5, skills =
        // null and desdeCero = false give {"prefsMax":5}.
        prefsMax?.let { put("prefsMax", it) }
        skills?.let { put("skills", it) }
        // Omitir-si-false: mantenemos el anuncio mínimo.
        if (desdeCero == true) put("desdeCero", 1)
        // Flags go out as the integer 1, not as a boolean, and false and null both omit the key.
        if (repartirDesdeCero == true) put("repartirDesdeCero", 1)
    }

    /** ¿Hay tope de preferencias anunciado? */
    val prefsReady: Boolean get() = Encargo.prefsReady(listOf(anuncio()))

    /** ¿Hay versión de skills anunciada? */
    val skillsReady: Boolean get() = Encargo.skillsReady(listOf(anuncio()))

    /** Copia que no está en uso y sin grant vigente → se puede soltar. */
    fun copiaBorrable(c: ServerCopia, now: Long): Boolean {
        if (c.enUso) return false
        // With no grantHash, or a hash missing from grants, the copy counts as removable.
        val g = c.grantHash?.let { grants[it] } ?: return true
        return !g.vigente(now)
    }

    /** Chip "x N": el grant vigente (active|exhausted) más reciente del sessionId. */
    fun chip(sessionId: String, now: Long): EncargoGrant? =
        grants.values
            .filter { it.from == sessionId && (it.state == "active" || it.state == "exhausted") && it.exp > now }
            .maxByOrNull { it.createdAt }

    /**
     * Returns the active item addressed to sessionId with the highest sentAt, or null if there is
     * none.
     */
    fun incoming(sessionId: String): EncargoItem? =
        items.values.filter { it.to.sessionId == sessionId && it.active }.maxByOrNull { it.sentAt }

    /** Encargos enviados o recibidos por sessionId, updatedAt DESC. */
    fun cards(sessionId: String): List<EncargoItem> =
        items.values
            .filter { it.from.sessionId == sessionId || it.to.sessionId == sessionId }
            .sortedByDescending { it.updatedAt }

    /** Stamp de cambio: ref:state:updatedAt de los encargos | hash:state:used de los grants. */
    fun stamp(sessionId: String): String {
        // The card part follows cards order (updatedAt descending). One card r1 with state s at
        // time 10 and one grant h1 that is active with used 2 give "r1:s:10|h1:active:2".
        val cola = cards(sessionId).joinToString(",") { "${it.ref}:${it.state}:${it.updatedAt}" }
        // Grants appear in map iteration order, so only the ones sent from or targeted at the
        // session change this half.
        val destino = grants.values
            .filter { it.from == sessionId || it.targets.contains(sessionId) }
            .joinToString(",") { "${it.hash}:${it.state}:${it.used}" }
        // With no cards and no grants the stamp is just "|".
        return "$cola|$destino"
    }

    /** Status → merge de grants/items/config. */
    fun withList(status: JsonElement, sessionId: String? = null): EncargoBook {
        // A non-object status leaves the book untouched, and supported is not set either.
        val o = status as? JsonObject ?: return this
        // Entries that EncargoApp cannot parse are dropped silently. If two entries share a hash
        // or ref, associateBy keeps the last one.
        val gs = (o["grants"] as? JsonArray).orEmpty().mapNotNull { EncargoApp.grant(it) }
        val es = (o["encargos"] as? JsonArray).orEmpty().mapNotNull { EncargoApp.item(it) }
        // Con sessionId se conservan los grants/encargos ajenos a esa sesión.
        val keepG = sessionId?.let { sid ->
            grants.filterValues { it.from != sid && !it.targets.contains(sid) }
        }.orEmpty()
        // With a sessionId the status counts as that session's slice: its own grants and items are
        // replaced as a whole, so ones missing from the reply disappear, and all others stay.
        // Without one, both maps are replaced entirely.
        val keepE = sessionId?.let { sid ->
            items.filterValues { it.from.sessionId != sid && it.to.sessionId != sid }
        }.orEmpty()
        // Parsed entries override kept ones on the same key. With a sessionId an absent config key
        // keeps the old value, while without one it is recomputed, so intValue makes prefsMax null
        // and confianza false. receive and canReceive keep the old value whenever the key is
        // missing or not boolean. lotes are merged in session mode and replaced otherwise.
        return copy(
            supported = true,
            grants = keepG + gs.associateBy(EncargoGrant::hash),
            items = keepE + es.associateBy(EncargoItem::ref),
            off = null,
            receive = bool(o, "receive") ?: receive,
            canReceive = bool(o, "canReceive") ?: canReceive,
            crossServer = if (sessionId != null && "crossServer" !in o) crossServer
                          else Encargo.crossReady(o),
            notaReady = if (sessionId != null && "notaMax" !in o) notaReady
                        else Encargo.notaReady(o),
            quick = if (sessionId != null && "quick" !in o) quick
                    else Encargo.quickReady(o),
            inicio = if (sessionId != null && "inicio" !in o) inicio
                     else Encargo.inicioReady(o),
            receiveAt = if ("receiveAt" in o) {
                val p = o["receiveAt"] as? JsonPrimitive
                // The previous value survives only when the key is absent. A present key holding
                // JSON null, a string, an object or a fraction such as 1.5 yields null.
                if (p == null || p is JsonNull || p.isString) null else p.longOrNull
            } else receiveAt,
            receiveVia = if ("receiveVia" in o) {
                val p = o["receiveVia"] as? JsonPrimitive
                // Only a quoted string counts here, so a number such as 5 clears receiveVia.
                if (p == null || p is JsonNull || !p.isString) null else p.contentOrNull
            } else receiveVia,
            desdeCero = if (sessionId != null && "desdeCero" !in o) desdeCero
                        else Encargo.desdeCeroReady(o),
            prefsMax = if (sessionId != null && "prefsMax" !in o) prefsMax
                       else intValue(o, "prefsMax"),
            skills = if (sessionId != null && "skills" !in o) skills
                     else intValue(o, "skills"),
            copias = if (sessionId != null && "copias" !in o) copias
                     else EncargoApp.copias(o["copias"]),
            confianza = if (sessionId != null && "confianza" !in o) confianza
                        else intValue(o, "confianza") == 1,
            repartir = if (sessionId != null && "repartir" !in o) repartir
                       else Encargo.repartirReady(o),
            lotes = (if (sessionId == null) EncargoApp.lotes(o["lotes"]).associateBy(LoteInfo::id)
                     else lotes + EncargoApp.lotes(o["lotes"]).associateBy(LoteInfo::id)),
            repartirDesdeCero = if (sessionId != null && "repartirDesdeCero" !in o) repartirDesdeCero
                                else intValue(o, "repartirDesdeCero") == 1,
        )
    }

    /** Eventos: encargo, encargo.grant y encargo.config. */
    fun withEvent(ev: String, data: JsonElement?): EncargoBook = when (ev) {
        "encargo" -> {
            // An unparseable event is ignored.
            val e = EncargoApp.item(data) ?: return this
            // Only text, answer and lote fall back to the previous item. Every other field comes
            // from the event, and an unknown ref adds a new item.
            val prev = items[e.ref]
            // Los updates pueden omitir text/answer/lote: se conservan los previos.
            copy(items = items + (e.ref to e.copy(
                text = e.text ?: prev?.text, answer = e.answer ?: prev?.answer, lote = e.lote ?: prev?.lote)))
        }
        "encargo.grant" ->
            EncargoApp.grant(data)?.let { copy(grants = grants + (it.hash to it)) } ?: this
        "encargo.config" -> {
            // Without an object holding a boolean receive, the whole event is ignored, including
            // receiveAt and receiveVia.
            val cfg = data as? JsonObject ?: return this
            // When receive is true, a missing or invalid receiveAt or receiveVia keeps the old
            // value. When it is false, both are cleared, so {"receive":false,"receiveAt":5} sets
            // receiveAt to null.
            val r = bool(cfg, "receive") ?: return this
            copy(
                receive = r,
                receiveAt = if (r) {
                    (cfg["receiveAt"] as? JsonPrimitive)
                        ?.takeIf { it !is JsonNull && !it.isString }
                        ?.longOrNull ?: receiveAt
                } else null,
                receiveVia = if (r) {
                    (cfg["receiveVia"] as? JsonPrimitive)
                        ?.takeIf { it !is JsonNull && it.isString }
                        ?.contentOrNull ?: receiveVia
                } else null,
            )
        }
        else -> this
    }

    /**
     * Missing keys, objects, arrays and JSON null give null.
     */
    private fun bool(o: JsonObject, k: String): Boolean? = (o[k] as? JsonPrimitive)?.booleanOrNull

    private fun intValue(o: JsonObject, k: String): Int? {
        val p = o[k] as? JsonPrimitive ?: return null
        // Quoted numbers are rejected, so "5" gives null, and 2.0 also gives null because
        // longOrNull does not parse fractions.
        if (p is JsonNull || p.isString) return null
        return p.longOrNull?.toInt()
    }
}
