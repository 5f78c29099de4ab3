package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Cadenas de encargo (quién encarga a quién), fusionadas entre máquinas.
 *  Lógica pura, sin Android. */
object EncargoCadenas {
    /** Cuánto sigue en el grafo un grant que ya no vale, desde su último movimiento. */
    const val VIVO_MS = 60 * 60 * 1000L

    /** Un grant más nuevo que esto hace que su destino se vea "creándose". */
    const val NUEVA_MS = 60 * 1000L

    /** Cuántas tiras devuelve tiras() si no se le pide otra cantidad. */
    const val TIRAS = 2

    /** Indentación máxima del orden de recorrer: más profundo, las ramas
     *  de abajo se planchan en un solo carril. */
    const val SANGRIA = 2

    val ESTADOS: Map<String, Pair<String, String>> = linkedMapOf(
        "libre" to ("libre" to "libre"),
        "terminado" to ("terminó el permiso" to "fin"),
        "sent" to ("enviado" to "activo"),
        "working" to ("trabajando" to "activo"),
        "not-taken" to ("no tomó el pedido" to "activo"),
        "permission" to ("esperando permiso" to "permiso"),
        "done" to ("respondió" to "listo"),
        "expired" to ("venció" to "fin"),
        "revoked" to ("cortado" to "fin"),
        "ended" to ("se cerró" to "fin"),
    )
    val FANTASMA: Map<String, String> = linkedMapOf(
        "sin-conexion" to "sin conexión",
        "cerrada" to "se cerró",
        "creandose" to "creándose…",
    )
    val TONOS: Map<String, Pair<String, String>> = linkedMapOf(
        "activo" to ("●" to "verde"),
        "permiso" to ("!" to "coral"),
        "listo" to ("✓" to "ambar"),
        "libre" to ("○" to "gris"),
        "fin" to ("–" to "gris"),
    )

    /**
     * Node keys are "agentId|sessionId" and nodo() splits at the first '|', so agentId cannot
     * contain one; sessionId may.
     */
    private fun ok(r: CadenaRef) = r.agentId.isNotEmpty() && '|' !in r.agentId && r.sessionId.isNotEmpty()

    fun armar(
        listas: Map<String, Pair<List<CadenaGrant>, List<CadenaEncargo>>>, sesiones: List<CadenaSesion>,
        offline: Set<String>, now: Long,
    ): Cadenas {
        val grants = mutableMapOf<String, CadenaGrant>()
        val encargos = mutableMapOf<String, CadenaEncargo>()
        // Fusión entre máquinas: grants por hash, encargos por grant|de|a|n.
        // Una ref inválida no entra.
        for (key in listas.keys.sorted()) {
            val (gs, es) = listas.getValue(key)
            for (g in gs) {
                if (!ok(g.from)) continue
                val prev = grants[g.hash]
                if (prev == null) grants[g.hash] = g.copy(targets = g.targets.filter { ok(it) })
                else grants[g.hash] = prev.copy(
                    // revoked gana sobre cualquier otro estado.
                    state = if (prev.state == "revoked" || g.state == "revoked") "revoked" else prev.state,
                    used = maxOf(prev.used ?: 0L, g.used ?: 0),
                    revokedAt = listOfNotNull(prev.revokedAt, g.revokedAt).minOrNull(),
                )
            }
            for (e in es) {
                if (!ok(e.from) || !ok(e.to)) continue
                // An encargo without n gets "undefined", so n-less copies from several machines
                // merge into one.
                val ek = "${e.grantHash}|${e.from.key}|${e.to.key}|${e.n ?: "undefined"}"
                val prev = encargos[ek]
                // Gana el actualizado más tarde; un lote ya conocido no se pierde.
                val lote = e.lote ?: prev?.lote
                // If updatedAt ties or is older, the first copy stays, but it still takes a lote
                // it was missing.
                when {
                    prev == null -> encargos[ek] = if (lote != null && e.lote == null) e.copy(lote = lote) else e
                    (e.updatedAt ?: 0L) > (prev.updatedAt ?: 0L) -> encargos[ek] =
                        if (lote != null && e.lote == null) e.copy(lote = lote) else e
                    lote != null && prev.lote == null -> encargos[ek] = prev.copy(lote = lote)
                }
            }
        }
        val porGrant = encargos.values.groupBy { it.grantHash }

        /** Grant vigente: activo, sin cortar, sin vencer y con cupo. */
        fun vigente(g: CadenaGrant) =
            g.state == "active" && g.revokedAt == null &&
                (g.exp ?: 0) > now && (g.used ?: 0) < (g.max ?: 0)

        /** Un grant entra al grafo si está vigente, tiene un encargo activo
         *  o se movió hace menos de VIVO_MS. */
        fun vivo(g: CadenaGrant): Boolean {
            if (vigente(g)) return true
            if ((porGrant[g.hash] ?: emptyList()).any { Encargo.active(it.state) }) return true
            val exp = g.exp ?: 0
            // Last movement starts at revokedAt, else at exp if it has passed, else at createdAt,
            // and is raised by the latest encargo. Example: exp 9:30, last update 9:48, now 10:00
            // gives 12 min < 60, so the grant is still alive.
            val fin = g.revokedAt ?: if (exp <= now) exp else (g.createdAt ?: 0)
            val movimiento = (porGrant[g.hash] ?: emptyList()).fold(fin) { a, e -> maxOf(a, e.updatedAt ?: e.sentAt ?: 0) }
            return now - movimiento < VIVO_MS
        }

        /** Algún grant de hace menos de NUEVA_MS apunta a key: la sesión se está creando. */
        fun nueva(key: String) =
            grants.values.any { now - (it.createdAt ?: 0) < NUEVA_MS && it.targets.any { t -> t.key == key } }

        // Una arista por par de nodos; reúne todos los grants vivos entre ellos.
        val aristas = mutableMapOf<String, MutableMap<String, CadenaArista>>()
        // Creation order makes each edge's createdAt the createdAt of its oldest live grant, and
        // keeps the grants list in order.
        for (g in grants.values.sortedWith(compareBy<CadenaGrant> { it.createdAt ?: 0L }.thenBy { it.hash })) {
            if (!vivo(g)) continue
            val de = g.from.key
            for (t in g.targets) {
                val a = t.key
                // A grant that targets its own sender adds no edge, so there are no self-loops.
                if (a == de) continue
                val arista = aristas.getOrPut(de) { mutableMapOf() }
                    .getOrPut(a) { CadenaArista(de, a, g.createdAt ?: 0) }
                arista.grants.add(g)
                // El último encargo que bajó por la arista: el de sentAt mayor;
                // con empate, el de n más alto.
                for (b in porGrant[g.hash] ?: emptyList()) {
                    if (b.from.key != de || b.to.key != a) continue
                    val previo = arista.ultimo
                    val bt = b.sentAt ?: 0L
                    val at = if (previo != null) previo.sentAt ?: 0L else -1L
                    if (previo == null || bt > at || bt == at && (b.n ?: 0) > (previo.n ?: 0)) {
                        arista.ultimo = b
                    }
                }
            }
        }

        // Etiquetas: la sesión real manda; si no hay, la que declaró el
        // encargo más reciente.
        val known = listas.keys
        val porKey = sesiones.filter { ok(CadenaRef(it.agentId, it.sessionId)) }
            .associateBy { "${it.agentId}|${it.sessionId}" }
        val declarado = mutableMapOf<String, Pair<String?, String?>>()
        for (e in encargos.values.sortedByDescending { it.sentAt ?: 0L }) {
            for ((r, ag, lb) in listOf(
                Triple(e.from, e.fromAgent, e.fromLabel),
                Triple(e.to, e.toAgent, e.toLabel),
            )) {
                if (!declarado.containsKey(r.key) && !lb.isNullOrEmpty()) declarado[r.key] = ag to lb
            }
        }
        val nodos = mutableMapOf<String, CadenaNodo>()
        fun nodo(key: String) = nodos.getOrPut(key) {
            val (agentId, sessionId) = key.split('|', limit = 2)
            val ses = porKey[key]
            val decl = declarado[key]
            if (ses != null) {
                CadenaNodo(key, agentId, sessionId, ses.agent ?: "claude", ses.label?.takeIf { it.isNotEmpty() } ?: sessionId.take(8), null)
            } else {
                val agent = decl?.first
                val label = decl?.second ?: sessionId.take(8)
                val fantasma = when {
                    // An offline or unlisted machine wins over "creating", which wins over
                    // "closed".
                    agentId in offline || agentId !in known -> "sin-conexion"
                    nueva(key) -> "creandose"
                    else -> "cerrada"
                }
                CadenaNodo(key, agentId, sessionId, agent, label, fantasma)
            }
        }
        // Only sessions that touch an edge become nodes; sessions with no grants between them get
        // no rows.
        val entrantes = mutableSetOf<String>()
        for ((de, m) in aristas) {
            nodo(de)
            for (a in m.keys) { nodo(a); entrantes += a }
        }

        fun hijos(key: String) = (aristas[key]?.values ?: emptyList())
            .sortedWith(compareBy<CadenaArista> { it.createdAt }.thenBy { it.a })

        fun encarga(key: String): CadenaEncarga? {
            val hs = hijos(key)
            if (hs.isEmpty()) return null
            // n counts child edges, not grants. The quota comes from the newest vigente grant
            // across all child edges, with null fields if none is vigente.
            val ultimo = hs.flatMap { it.grants }.filter { vigente(it) }
                .sortedWith(compareByDescending<CadenaGrant> { it.createdAt ?: 0L }.thenBy { it.hash }).firstOrNull()
            return CadenaEncarga(hs.size, ultimo?.let { it.used ?: 0L }, ultimo?.max, ultimo?.exp)
        }
        fun via(a: CadenaArista?): CadenaVia? = a?.let { ar ->
            val u = ar.ultimo
            // An unknown state shows as working. With no encargo yet, the edge is "libre" while
            // any grant is vigente, otherwise "terminado".
            val estado = if (u != null) u.state?.takeIf { it in ESTADOS } ?: "working"
                else if (ar.grants.any { vigente(it) }) "libre" else "terminado"
            val (texto, tono) = ESTADOS.getValue(estado)
            CadenaVia(ar.de, estado, texto, tono, u?.ref)
        }

        // Acumulado de un lote que reparte un nodo.
        class LoteAcc(val id: String, val titulo: String, val total: Int) {
            var sentAt = 0L
            var cuantos = 0
            var k = 0
        }

        // Lotes que reparte cada nodo, acumulados por id; solo de grants vivos.
        val lotesDe = mutableMapOf<String, MutableMap<String, LoteAcc>>()
        for (e in encargos.values) {
            val lr = e.lote ?: continue
            val g = grants[e.grantHash] ?: continue
            if (!vivo(g)) continue
            val acc = lotesDe.getOrPut(e.from.key) { mutableMapOf() }
                .getOrPut(lr.id) { LoteAcc(lr.id, lr.titulo, lr.total ?: 0) }
            acc.sentAt = maxOf(acc.sentAt, e.sentAt ?: 0L)
            acc.cuantos += 1
            // Only done answers not marked sinCuota count as replies. The total shown is
            // max(declared total, sent), so sending more than declared still reads sensibly.
            if (e.state == "done" && !e.sinCuota) acc.k += 1
        }
        // Los lotes de un nodo, los más recientes primero.
        fun lotesDeKey(key: String) = (lotesDe[key]?.values ?: emptyList())
            .sortedWith(compareByDescending<LoteAcc> { it.sentAt }.thenBy { it.id })
            .map { l -> CadenaLote(l.id, l.titulo, l.k, maxOf(l.total, l.cuantos), key) }

        val filas = mutableListOf<CadenaFila>()
        val visto = mutableSetOf<String>()
        var arbol = -1

        fun recorrer(key: String, ar: CadenaArista?, path: List<String>, ramas: List<Boolean>) {
            val depth = path.size
            // Ancestro del camino = ciclo; ya visitada = referencia; si no,
            // nodo nuevo del árbol.
            val tipo = if (key in path) "ciclo" else if (key in visto) "referencia" else "nodo"
            val v = via(ar)
            val sangria = minOf(depth, SANGRIA)
            // Past SANGRIA the branch flags shrink to the first flag plus one OR of the rest.
            // Example: depth 3 with [true,false,true] gives [true,true].
            val r = if (depth <= SANGRIA) ramas.toList() else ramas.take(1) + ramas.drop(1).any { it }
            // Only flattened rows carry the full path as the miga, because their indentation no
            // longer shows their ancestry.
            filas += CadenaFila(arbol, key, depth, sangria, r, if (depth > SANGRIA) path.toList() else null, v, tipo, if (tipo == "nodo") encarga(key) else null, path.toList())
            if (tipo != "nodo") return
            visto += key
            val hs = hijos(key)
            // Los lotes que reparte el nodo van antes que sus hijos.
            val lotes = lotesDeKey(key)
            lotes.forEachIndexed { li, lote ->
                val d = depth + 1
                // A lote row's branch continues if more lotes or any children follow it.
                val rs = ramas + (hs.isNotEmpty() || li < lotes.lastIndex)
                val r2 = if (d <= SANGRIA) rs else rs.take(1) + rs.drop(1).any { it }
                filas += CadenaFila(arbol, "lote|${lote.id}", d, minOf(d, SANGRIA), r2, null, null,
                    "lote", null, path + key, lote)
            }
            hs.forEachIndexed { i, h -> recorrer(h.a, h, path + key, ramas + (i < hs.size - 1)) }
        }

        fun empezar(r: String) { arbol++; recorrer(r, null, emptyList(), emptyList()) }

        // Raíces: sin aristas de entrada, la de arista más nueva primero.
        for (r in (nodos.keys.sorted()).filter { it !in entrantes && aristas.containsKey(it) }
            .sortedWith(NodoAristaMasNuevaPrimero(aristas).thenBy { it })) empezar(r)
        // Lo que queda sin visitar son ciclos puros: arrancan por el nodo
        // de arista más vieja.
        while (true) {
            // Each pass visits r as a new node and adds it to visto, so the loop ends.
            val r = (nodos.keys.sorted()).filter { it !in visto && aristas.containsKey(it) }
                .sortedWith(NodoAristaMasViejaPrimero(aristas).thenBy { it }).firstOrNull() ?: break
            empezar(r)
        }
        return Cadenas(filas, nodos)
    }

    fun tiras(c: Cadenas, key: String, max: Int = TIRAS): CadenaTiras {
        fun paso(f: CadenaFila) = CadenaPaso(f.key, f.via, f.tipo)
        val todas = mutableListOf<CadenaTira>()
        // Una tira por cada árbol en que aparece la sesión.
        for (arbol in c.filas.map { it.arbol }.distinct()) {
            val del = c.filas.filter { it.arbol == arbol }
            // Prefer the node row; otherwise take the session's first reference or cycle row in
            // that tree.
            val f = del.firstOrNull { it.key == key && it.tipo == "nodo" }
                ?: del.firstOrNull { it.key == key } ?: continue
            todas += CadenaTira(
                arbol,
                f.camino.map { k -> paso(del.first { it.key == k && it.tipo == "nodo" }) },
                paso(f),
                // Hijos directos, sin lotes; referencia y ciclo no tienen.
                if (f.tipo == "nodo") del.filter { it.tipo != "lote" && it.camino == f.camino + key }.map { paso(it) }
                else emptyList(),
            )
        }
        // Hasta max tiras; las que sobran solo se cuentan.
        return CadenaTiras(todas.take(max), maxOf(0, todas.size - max))
    }

    /** Línea "de X: [tono] texto" — X por etiqueta, el id como último recurso. */
    fun via(fila: CadenaFila, c: Cadenas): String {
        val v = fila.via ?: return ""
        // With no label known, the first 8 characters of the sessionId stand in.
        val n = c.nodos[v.de]?.label ?: v.de.substringAfter('|').take(8)
        return "de ${n}: ${TONOS[v.tono]?.first ?: "·"} ${v.texto}"
    }

    /** Sesiones distintas entre las filas nodo (referencias, ciclos y lotes
     *  no cuentan), más las sueltas. */
    fun conteo(filasConSesion: List<CadenaFila>, sueltas: Int): Int =
        filasConSesion.filter { it.tipo == "nodo" }.map { it.key }.toSet().size + sueltas

    /** Descripción en palabras de lo que hace una fila dentro de su cadena. */
    fun relacion(fila: CadenaFila, c: Cadenas): String {
        fun nombre(k: String) = c.nodos[k]?.label ?: k.substringAfter('|').take(8)
        if (fila.tipo == "lote" && fila.lote != null) {
            return "reparto «${fila.lote.titulo.ifEmpty { "reparto" }}» de ${nombre(fila.lote.de)}" +
                ": respondieron ${fila.lote.k} de ${fila.lote.n}"
        }
        val n = c.nodos[fila.key]
        val partes = ArrayList<String>()
        fila.via?.let { v ->
            val de = nombre(v.de)
            partes.add(
                if (fila.tipo == "referencia") "también recibe encargos de $de, ${v.texto}"
                else "recibe encargos de $de, ${v.texto}"
            )
            if (fila.tipo == "ciclo") partes.add("vuelve a una sesión de más arriba")
        }
        fila.encarga?.let { partes.add("encarga a " + (if (it.n == 1) "1 sesión" else "${it.n} sesiones")) }
        // fantasma is only ever set from FANTASMA's keys in nodo(), so getValue finds it.
        n?.fantasma?.let { partes.add(FANTASMA.getValue(it)) }
        fila.miga?.let { m ->
            partes.add("en la cadena " + (m.map { nombre(it) } + (n?.label ?: "")).joinToString(" › "))
        }
        return partes.joinToString("; ")
    }

    /** Arma las cadenas desde los tableros de cada máquina que los soporta. */
    fun desdeBooks(books: Map<String, EncargoBook>, sesiones: List<CadenaSesion>, offline: Set<String>, now: Long): Cadenas =
        armar(
            books.filterValues { it.supported == true }.mapValues { (_, b) ->
                b.grants.values.map { g ->
                    CadenaGrant(
                        g.hash, g.state, CadenaRef(g.agentId, g.from),
                        g.targets.map { CadenaRef(g.targetAgents[it] ?: g.agentId, it) },
                        g.used.toLong(), g.max.toLong(), g.exp, g.createdAt, g.revokedAt,
                    )
                } to b.items.values.map { e ->
                    CadenaEncargo(
                        e.ref, e.grantHash, e.n.toLong(), e.state,
                        CadenaRef(e.from.agentId, e.from.sessionId), CadenaRef(e.to.agentId, e.to.sessionId),
                        e.from.agent, e.from.label, e.to.agent, e.to.label,
                        e.sentAt, e.updatedAt, e.lote, EncargoLotes.esSinCuota(e),
                    )
                }
            },
            sesiones, offline, now,
        )

    /** Arma las cadenas desde JSON; lo que no tiene la forma esperada se salta. */
    fun desdeJson(listas: JsonObject, sesiones: JsonArray, offline: JsonArray, now: Long): Cadenas {
        fun JsonElement?.str() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Quoted numbers, nulls and non-integers give null.
        fun JsonElement?.num() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.longOrNull
        fun ref(e: JsonElement?): CadenaRef? {
            val o = e as? JsonObject ?: return null
            val a = o["agentId"].str() ?: return null
            val s = o["sessionId"].str() ?: return null
            return CadenaRef(a, s)
        }
        val m = listas.mapValues { (_, l) ->
            val o = l as? JsonObject
            // A grant without a targets array is dropped; targets that are not valid refs are
            // dropped one by one.
            val gs = (o?.get("grants") as? JsonArray ?: emptyList()).mapNotNull { x ->
                val g = x as? JsonObject ?: return@mapNotNull null
                val hash = g["hash"].str() ?: return@mapNotNull null
                val from = ref(g["from"]) ?: return@mapNotNull null
                val targets = g["targets"] as? JsonArray ?: return@mapNotNull null
                CadenaGrant(
                    hash, g["state"].str(), from, targets.mapNotNull { ref(it) },
                    g["used"].num(), g["max"].num(), g["exp"].num(), g["createdAt"].num(), g["revokedAt"].num(),
                )
            }
            val es = (o?.get("encargos") as? JsonArray ?: emptyList()).mapNotNull { x ->
                val e = x as? JsonObject ?: return@mapNotNull null
                val gh = e["grantHash"].str() ?: return@mapNotNull null
                val from = ref(e["from"]) ?: return@mapNotNull null
                val to = ref(e["to"]) ?: return@mapNotNull null
                // The casts hold because ref() already returned non-null only for objects.
                val fromObj = e["from"] as JsonObject
                val toObj = e["to"] as JsonObject
                CadenaEncargo(
                    e["ref"].str(), gh, e["n"].num(), e["state"].str(), from, to,
                    fromObj["agent"].str(), fromObj["label"].str(), toObj["agent"].str(), toObj["label"].str(),
                    e["sentAt"].num(), e["updatedAt"].num(), EncargoApp.lote(e["lote"]),
                    e["state"].str() == "done" &&
                        ((e["sinCuota"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true" ||
                            Encargo.sinCuota(e["answer"].str())),
                )
            }
            gs to es
        }
        val ss = sesiones.mapNotNull { x ->
            val o = x as? JsonObject ?: return@mapNotNull null
            val agentId = o["agentId"].str() ?: return@mapNotNull null
            val sessionId = o["sessionId"].str() ?: return@mapNotNull null
            CadenaSesion(agentId, sessionId, o["agent"].str(), o["label"].str())
        }
        return armar(m, ss, offline.mapNotNull { it.str() }.toSet(), now)
    }

    // La arista más nueva y la más vieja que salen de key.
    fun aristaMasNueva(aristas: Map<String, Map<String, CadenaArista>>, key: String): Long =
        (aristas[key]?.values ?: emptyList()).maxOf { it.createdAt }
    fun aristaMasVieja(aristas: Map<String, Map<String, CadenaArista>>, key: String): Long =
        (aristas[key]?.values ?: emptyList()).minOf { it.createdAt }
}

/** Conexión de un nodo a otro: los grants vivos entre ellos y el último
 *  encargo que bajó por ella. */
class CadenaArista(val de: String, val a: String, val createdAt: Long) {
    val grants = ArrayList<CadenaGrant>()
    var ultimo: CadenaEncargo? = null
}
