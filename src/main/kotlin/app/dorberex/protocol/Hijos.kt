package app.dorberex.protocol

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Los *hijos* de una sesión —los subagentes que delegó—: parseo del campo `hijos`, vigencia al
 *  instante dado y proyección a título, líneas y texto para la voz. Solo observa: no guarda estado ni
 *  lee reloj propio; el `now` lo pasa quien llama. */
object Hijos {

    /** Tope de hijos que se conservan del parseo. */
    const val MAX = 32

    /** Ventana en que un hijo `done` sigue vigente, medida desde su `since`. */
    const val DONE_MS = 15 * 60_000L

    /** Corte para los hijos que no están `done`: vigentes mientras su último evento (`at`, o `since` si
     *  falta) tenga menos de esto. */
    const val STALE_MS = 45 * 60_000L

    /** Estados aceptados. Un hijo con otro estado se descarta en el parseo. */
    private val STATES = setOf("working", "done", "permission")

    /** Parsea `hijos` de un `JsonObject` de sesión: solo los válidos (con id y estado conocido),
     *  capeados a [MAX]. Sin el campo o si no es array → lista vacía. */
    @OptIn(ExperimentalTime::class)
    fun of(session: JsonObject): List<Hijo> {
        val arr = session["hijos"] as? JsonArray ?: return emptyList()
        // The cap is applied after invalid entries are dropped, so they don't use up any of the
        // MAX slots.
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = str(o, "id")?.take(64) ?: return@mapNotNull null
            // An unknown state drops the whole child, not just the field.
            val state = str(o, "state")?.takeIf { it in STATES } ?: return@mapNotNull null
            Hijo(
                id = id,
                type = str(o, "type")?.take(64),
                state = state,
                sinceMs = ms(o, "since"),
                atMs = ms(o, "at"),
            )
        }.take(MAX)
    }

    /** Vigente al [now] (epoch ms). Sin `since` siempre lo es; un `done` vive [DONE_MS] desde `since`, el
     *  resto [STALE_MS] desde su último evento. */
    fun vigente(h: Hijo, now: Long): Boolean {
        // Without since the child never expires, whatever its state.
        val since = h.sinceMs ?: return true
        return if (h.state == "done") {
            // A done child ignores atMs. Since the comparison is strict, it expires at exactly 15
            // min after since.
            now - since < DONE_MS
        } else {
            // Falls back to since when at is missing. With since at 10:00, at 10:40 and now 11:20,
            // 40 min is under 45, so the child is still current.
            now - (h.atMs ?: since) < STALE_MS
        }
    }

    /** Nombre del tipo, o el genérico si no viene. */
    fun name(h: Hijo): String = h.type ?: "subagente"

    /** Marca del estado: ● trabajando, ◆ pide permiso, ✓ terminó. */
    fun mark(state: String): String = when (state) {
        "working" -> "\u25CF" // ●
        "permission" -> "\u25C6" // ◆
        else -> "\u2713" // ✓
    }

    /** Palabra del estado. */
    fun word(state: String): String = when (state) {
        "working" -> "trabajando"
        "permission" -> "pide permiso"
        else -> "terminó"
    }

    /** Proyección de la lista al [now]: conteo, working/needs por separado, el título ya escrito y las
     *  líneas, primero las que piden permiso, luego las que trabajan y al final las terminadas,
     *  conservando el orden original dentro de cada grupo. Null si nadie está vigente. */
    fun view(all: List<Hijo>, now: Long): HijosView? {
        val hijos = all.filter { vigente(it, now) }
        if (hijos.isEmpty()) return null
        val n = hijos.size
        val working = hijos.count { it.state == "working" }
        val needs = hijos.count { it.state == "permission" }
        val title = buildString {
            // For example: "3 subagentes · 2 trabajando · 1 pide permiso". Done children count in
            // n but get no segment of their own.
            append("\u2442 $n ").append(if (n == 1) "subagente" else "subagentes")
            if (working > 0) append(" \u00B7 $working trabajando")
            if (needs > 0) append(" \u00B7 $needs ").append(if (needs == 1) "pide permiso" else "piden permiso")
        }
        // Parsing only lets these three states through, so rank 3 only applies to a Hijo built
        // elsewhere.
        val rank = mapOf("permission" to 0, "working" to 1, "done" to 2)
        val lines = hijos
            .withIndex() // el índice desempata dentro de cada estado
            .sortedWith(compareBy({ rank[it.value.state] ?: 3 }, { it.index }))
            .map { HijoLine(name(it.value), mark(it.value.state), word(it.value.state), it.value.state, it.value.sinceMs) }
        return HijosView(n, working, needs, title, lines)
    }

    /** Texto para la voz: el título sin el ícono y con comas en vez de puntos medios; con [open], además
     *  cada línea como tipo y palabra. */
    fun spoken(v: HijosView, open: Boolean): String {
        // This relies on the exact prefix and separator that view writes into the title, so
        // changing either there leaves the icon or the middle dots in the spoken text.
        val resumen = v.title.removePrefix("\u2442 ").replace(" \u00B7 ", ", ")
        if (!open) return "$resumen."
        // lines always has at least one entry, because view returns null when there is nobody.
        val detalle = v.lines.joinToString("; ") { "${it.type}, ${it.word}" }
        return "$resumen: $detalle."
    }

    // ── helpers de lectura defensiva ──
    /** String no vacío en [k], o null. */
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifEmpty { null }

    /** Instante en [k] como epoch ms, o null si falta o no parsea. */
    @OptIn(ExperimentalTime::class)
    private fun ms(o: JsonObject, k: String): Long? = str(o, k)?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() }

}
