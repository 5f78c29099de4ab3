package app.dorberex.protocol

// Ficha de resultado de una sesión: funciones puras que arman el texto a mostrar.

object ResultSheet {

    // ── Textos fijos ─────────────────────────────────────────────────

    const val EMPTY = "Todavía no le pediste nada."
    const val NO_REPLY = "Todavía no contestó este pedido."
    const val ASKED = "Le pediste"
    const val SAID = "Lo que dijo"
    const val STATE = "Estado"
    const val PREVIOUS = "Pedidos anteriores"
    const val SEE_ALL = "Ver todo"
    const val SEE_LESS = "Ver menos"
    const val INTERRUPTED = "⏹ interrumpido"

    // ── El pedido ────────────────────────────────────────────────────

    data class Sheet(val ask: String?, val after: List<TurnNote>, val last: Turn?, val previous: List<Turn>) {
        val empty: Boolean get() = ask == null && last == null
    }

    /** Lo pedido = el pedido del último turno; si no lo hay o es débil, el último prompt
     *  mandado (o el primero), y el pedido conocido pasa a la continuación. */
    fun sheet(turns: List<Turn>, firstPrompt: String?, lastPrompt: String? = null): Sheet {
        val last = turns.lastOrNull()
        val previous = turns.dropLast(1).asReversed()
        val knownAsk = last?.ask
        val newAsk = lastPrompt?.trim()?.takeIf { it.isNotEmpty() }
            ?: firstPrompt?.trim()?.takeIf { it.isNotEmpty() }
        // A new prompt replaces the known ask only when there is none or it is weak. If both
        // prompts are blank, the known ask stays.
        val ask = if (knownAsk == null || last.weak) newAsk else null
        if (ask == null) return Sheet(
            knownAsk?.text, last?.after ?: emptyList(), last, previous,
        )
        // The weak ask is moved to the front of the continuation. It is flagged when it is the
        // interruption marker.
        val lead = if (knownAsk != null) {
            val cortado = knownAsk.text.trim().startsWith("[Request interrupted")
            listOf(TurnNote(knownAsk.text, knownAsk.timestamp, cortado))
        } else emptyList()
        return Sheet(ask, lead + (last?.after ?: emptyList()), last, previous)
    }

    /** «después: «…» · ⏹ interrumpido» — null si no hubo tarea siguiente. */
    fun after(notes: List<TurnNote>): String? = if (notes.isEmpty()) null
    else "después: " + notes.joinToString(" · ") { if (it.interrupted) INTERRUPTED else "«" + oneLine(it.text, 30) + "»" }

    /** «y N mensajes antes» — null si no hubo mensajes antes. */
    fun earlier(turn: Turn): String? = (turn.replies.size - 1).takeIf { it > 0 }?.let { "y ${plural(it, "mensaje", "mensajes")} antes" }

    // ── Recortes ─────────────────────────────────────────────────────

    /** Una línea del pedido o del resultado: sin code fences, sin marcas md, colapsada. */
    fun oneLine(text: String, max: Int = 80): String {
        // A fence with no close runs to the end of the text and is dropped. The lazy match removes
        // each block on its own.
        val flat = text.replace(Regex("```[\\s\\S]*?(```|$)"), " ").replace('`', ' ').replace("**", "")
            .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // Takes max - 1 characters so the ellipsis keeps the result within max.
        return if (flat.length <= max) flat else flat.take(max - 1).trimEnd() + "…"
    }

    /** «pedido → resultado» para un turno. */
    fun summary(turn: Turn, max: Int = 60): String {
        val ask = turn.ask?.text?.let { oneLine(it, max) } ?: "(sin pedido)"
        val said = turn.said?.text?.let { oneLine(it, max) }
        return if (said == null) ask else "$ask → $said"
    }

    /** Las líneas de prosa del texto: fuera de fences, no vacías y sin marcas md. */
    private fun prose(text: String): List<String> {
        val out = ArrayList<String>()
        var code = false
        for (raw in text.lines()) {
            val l = raw.trim()
            if (l.startsWith("```")) { code = !code; continue }
            if (!code && l.isNotEmpty()) out.add(l.trimStart('#', '-', '*', ' ').replace("**", "").replace("`", ""))
        }
        return out
    }

    /** La última línea de prosa, o null si no hay ninguna. */
    fun lastLine(text: String?): String? = text?.let { prose(it).lastOrNull() }

    // ── Copy derivado ────────────────────────────────────────────────

    /** «recién · hace 3 min · hace 2 h · ayer · hace 2 días» según el tiempo transcurrido. */
    fun ago(ms: Long, now: Long): String {
        // A timestamp of zero or less is unknown and yields "". state() then omits the time.
        if (ms <= 0) return ""
        // A future timestamp gives a negative m and shows "recién".
        val m = ((now - ms) / 60_000)
        return when {
            m < 1 -> "recién"
            m < 60 -> "hace $m min"
            m < 24 * 60 -> "hace ${m / 60} h"
            // "ayer" means 24 to 48 hours elapsed, not the previous calendar day.
            m < 48 * 60 -> "ayer"
            else -> "hace ${m / (24 * 60)} días"
        }
    }

    /** «● Trabajando hace 4 min · «borrador docs»». */
    fun state(kind: ResultState, agoText: String, doing: String? = null): String {
        val t = if (agoText.isNotEmpty()) " $agoText" else ""
        return when (kind) {
            ResultState.Working -> {
                val d = if (doing != null) " · «" + oneLine(doing, 80) + "»" else ""
                "● Trabajando" + t + d
            }
            ResultState.Permission -> "● Pide permiso" + t
            ResultState.Question -> "● Te pregunta" + t
            ResultState.Done -> "✓ Terminó" + t
            ResultState.Stopped -> "Detenida"
            ResultState.Outside -> "Abierta fuera de tmux"
        }
    }

    /** Deriva el estado de presentación de los hechos crudos de la sesión. */
    fun stateOf(live: String?, liveReason: String?, control: String?): ResultState = when {
        live == "working" -> ResultState.Working
        // A null reason stays Permission.
        live == "permission" -> if (liveReason != null && liveReason != "permission_prompt") ResultState.Question else ResultState.Permission
        control == "stopped" -> ResultState.Stopped
        control == "outside" -> ResultState.Outside
        else -> ResultState.Done
    }

    // ── Pie ──────────────────────────────────────────────────────────

    fun tokens(n: Long): String = when {
        n < 1000 -> "$n"
        // Rounds to the nearest thousand. From 999_500 on it would print "1000k", so it switches
        // to millions in tenths: 4_600_000 gives 46, printed as "4,6M".
        n < 999_500 -> "${(n + 500) / 1000}k"
        else -> { val a = (n + 50_000) / 100_000; if (a % 10 == 0L) "${a / 10}M" else "${a / 10},${a % 10}M" }
    }

    /** «US$1.234,56»: miles con punto, decimales con coma. */
    fun usd(v: Double): String {
        // Rounds to whole cents before splitting, and negatives print as US$0,00. For 1234.56 the
        // cents are 123456, which prints as "1.234,56".
        val c = kotlin.math.round(v * 100).toLong().coerceAtLeast(0)
        val int = (c / 100).toString().reversed().chunked(3).joinToString(".").reversed()
        return "US$" + int + "," + (c % 100).toString().padStart(2, '0')
    }

    /** «Total de la sesión: 4,6M tokens · ≈ US$6,20 a precio de API» — null si no hay
     *  ni tokens ni costo. */
    fun footer(tokens: Long, cost: Double?): String? {
        val t = tokens.takeIf { it > 0 }?.let { tokens(it) + " tokens" }
        val c = cost?.takeIf { it > 0 }?.let { "≈ " + usd(it) + " a precio de API" }
        val parts = listOfNotNull(t, c)
        return if (parts.isEmpty()) null else "Total de la sesión: " + parts.joinToString(" · ")
    }

    // ── Ver todo ─────────────────────────────────────────────────────

    private val MONTHS = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

    /** Marca de hora del desplegado: «21:40» si es del día, «1 jul.» si no. */
    fun clock(ms: Long, offsetMs: Long, now: Long): String {
        if (ms <= 0) return ""
        val dt = ms + offsetMs
        // floorDiv keeps instants before the epoch on the right day instead of rounding toward
        // zero.
        val day = dt.floorDiv(86_400_000L)
        val today = (now + offsetMs).floorDiv(86_400_000L)
        if (day == today) {
            // mod is never negative, so minutes stay in 0..1439 even for negative dt.
            val mins = dt.mod(86_400_000L) / 60_000
            return "${mins / 60}:" + (mins % 60).toString().padStart(2, '0')
        }
        // fecha civil a partir del número de día
        val z = day + 719468L
        val era = z.floorDiv(146097L)
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        return "$d ${MONTHS[(m - 1).toInt()]}."
    }

    /** El corte del «Ver todo»: las primeras `lines` líneas (o `chars` chars), null si
     *  cabe entero. Un fence abierto en el corte se cierra con «\`\`\`». */
    fun clip(text: String, lines: Int = 8, chars: Int = 700): String? {
        val ls = text.trimEnd().lines()
        if (ls.size <= lines && text.length <= chars) return null
        var out = ls.take(lines).joinToString("\n")
        if (out.length > chars) out = out.take(chars).trimEnd()
        // An odd number of fences means the cut fell inside code. The block is closed instead of
        // adding "…".
        return if (Regex("```").findAll(out).count() % 2 == 1) out.trimEnd() + "\n```" else out.trimEnd() + "…"
    }
}
