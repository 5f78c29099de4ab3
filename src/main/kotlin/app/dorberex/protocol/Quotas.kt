package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

// Cuotas de suscripción por agente y cuenta: ingesta desde JSON y textos para la vista.
// Sin android.*: el offset de zona para las horas lo inyecta el caller.

object Quotas {
    // Kinds de ventana conocidos.
    val KINDS = listOf("5h", "7d", "primary", "secondary")

    // Edad (10 min) a partir de la cual una cuota con dato se marca vieja y cita "hace X".
    const val FRESH_MS = 600_000L

    // Texto cuando todas las ventanas ya se reiniciaron y no hay medición nueva.
    val RESET_TEXT = mapOf(
        "es" to "se reinició, sin dato nuevo",
        "en" to "reset, no new data",
    )

    // Abreviaturas de mes en inglés para las fechas de otro día.
    private val MESES_EN = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    // Duración en minutos por kind, solo cuando la ventana no trae `windowMin`.
    private val KIND_MIN = mapOf("5h" to 300, "7d" to 10080)
    // Nombre bonito del proveedor para la etiqueta cuando la Mac no manda `plan`.
    internal val AGENT = mapOf("claude" to "Claude", "codex" to "Codex", "grok" to "Grok", "qwen" to "Qwen", "antigravity" to "Antigravity")

    // === Ingesta ===

    // String no vacía de hasta `max` caracteres, o null.
    private fun str(o: JsonObject, k: String, max: Int = 80): String? {
        // Only JSON strings count; a number under k is rejected, not turned into text.
        val s = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        // Over-long values are dropped, not cut: an 81-char account yields null.
        return s.takeIf { it.isNotEmpty() && it.length <= max }
    }

    // Número JSON finito (no string), o null.
    private fun num(o: JsonObject, k: String): Double? {
        val p = o[k] as? JsonPrimitive
        // Numeric strings like "12" are rejected; only bare JSON numbers pass.
        if (p == null || p.isString) return null
        val d = p.doubleOrNull ?: return null
        // A literal like 1e400 parses to Infinity and is rejected here.
        return if (d.isFinite()) d else null
    }

    // Parsea el array de cuotas. Descarta entradas sin `agent`/`account` y ventanas sin
    // `usedPct`/`kind`; las cuentas sin ventanas parseables se conservan.
    //   [ { agent, account, plan?, at?, agotadoHasta?,
    //       windows: [ { kind, usedPct, windowMin?, resetsAt? } ] } ]
    fun parse(list: JsonElement?): List<Quota> {
        // Anything but an array, null included, yields an empty list.
        val arr = list as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val agent = str(o, "agent", 40) ?: return@mapNotNull null
            val account = str(o, "account") ?: return@mapNotNull null
            // Missing or non-array windows give an empty list; the quota itself is kept.
            val windows = (o["windows"] as? JsonArray).orEmpty().mapNotNull { wel ->
                val w = wel as? JsonObject ?: return@mapNotNull null
                val usedPct = num(w, "usedPct") ?: return@mapNotNull null
                val kind = str(w, "kind", 20) ?: return@mapNotNull null
                // `windowMin` no-numérico/<1 se descarta por ventana (→ fallback al kind).
                val windowMin = num(w, "windowMin")?.let { floor(it + 0.5).toInt() }?.takeIf { it >= 1 }
                // num already excluded NaN, which roundToLong would reject with an exception.
                QuotaWindow(kind, usedPct, windowMin, num(w, "resetsAt")?.roundToLong())
            }
            Quota(
                agent = agent,
                account = account,
                plan = str(o, "plan", 40),
                windows = windows,
                agotadoHasta = num(o, "agotadoHasta")?.roundToLong(),
                at = num(o, "at")?.roundToLong(),
            )
        }
    }

    // Ordena las cuotas para la lista; el primer criterio depende de `now`.
    fun sorted(list: List<Quota>, now: Long): List<Quota> =
        list.sortedWith(
            QuotaLuegoPorCuenta(
                QuotaLuegoPorAgente(QuotaAgotadaPrimero(now)),
            ),
        )

    // === Texto ===

    // Porcentaje redondeado y acotado a 0..100.
    fun pct(usedPct: Double): Int = floor(usedPct + 0.5).toInt().coerceIn(0, 100)

    // Etiqueta de duración de una ventana: "N d", "N h", y "N min" si no cuadra en horas.
    // Prioridad windowMin → fallback kind. null = sin duración.
    fun windowLabel(w: QuotaWindow?): String? {
        // windowMin wins over kind; an unknown kind without windowMin gives null.
        val m = w?.windowMin ?: w?.kind?.let { KIND_MIN[it] } ?: return null
        return when {
            // Days are checked before hours: 10080 → "7 d", 120 → "2 h", 90 → "90 min".
            m % 1440 == 0 -> "${m / 1440} d"
            m % 60 == 0 -> "${m / 60} h"
            else -> "$m min"
        }
    }

    // Ventanas con el reset aún por llegar; si el reset pasó su dato es obsoleto y queda
    // fuera. resetsAt == null → siempre viva.
    fun live(q: Quota, now: Long): List<QuotaWindow> =
        q.windows.filter { it.resetsAt == null || it.resetsAt > now }

    // Ventana principal = la MÁS RESTRICTIVA entre las vivas: mayor usedPct; desempate por
    // menor duración (windowMin ?: KIND_MIN[kind]), sin dato al final. sortedWith es estable
    // → orden de entrada ante empate total.
    fun main(q: Quota, now: Long): QuotaWindow? {
        // Example: 80 on 7d and 80 on 5h → the 5h window wins (300 < 10080).
        return live(q, now).sortedWith(
            compareByDescending<QuotaWindow> { it.usedPct }
                .thenBy { (it.windowMin ?: KIND_MIN[it.kind])?.toDouble() ?: Double.POSITIVE_INFINITY },
        ).firstOrNull()
    }

    // "hace X" desde edad en ms. En 'en' el sufijo sigue al texto ("12 min ago"); en 'es'
    // precede ("hace 12 min").
    fun ago(ms: Long, lang: String = "es"): String {
        // Division truncates to whole minutes; negative ages clamp to 0.
        val min = max(0L, ms / 60_000)
        val v = when {
            min < 60 -> "$min min"
            // Example: 59 min → "59 min", 150 min → "2 h", 3000 min → "2 d".
            min < 1440 -> "${min / 60} h"
            else -> "${min / 1440} d"
        }
        // Any lang other than "en" gets Spanish.
        return if (lang == "en") "$v ago" else "hace $v"
    }

    private fun pad2(n: Long): String = n.toString().padStart(2, '0')

    // Fecha CIVIL (año, mes, día) desde epoch days: inverso de days_from_civil,
    // aritmética pura.
    private fun civil(days: Long): Triple<Long, Long, Long> {
        // Shifts the count to start on March 1 of year 0, so the leap day falls at the end of the
        // shifted year.
        val z = days + 719468
        // Floors for negative z, so days before the shifted origin land in the right 400-year era.
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        // Year of era 0..399, corrected for the 4/100/400-year leap cycles.
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        // Month index counted from March (0) to February (11).
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        // January and February belong to the next civil year in the March-based count.
        return Triple(y + (if (m <= 2) 1 else 0), m, d)
    }

    // "HH:MM" hasta hoy, "mañana HH:MM", y más adelante "<mes> D" (en) o "DD/MM" (es).
    // El offset de zona (en minutos) lo inyecta el caller.
    fun whenText(at: Long, now: Long, tzOffsetAt: (Long) -> Int, lang: String = "es"): String {
        // Each instant uses its own offset, so `at` and `now` can fall on different offsets.
        val local = at + tzOffsetAt(at).toLong() * 60_000L
        val day = local.floorDiv(86_400_000L)
        val today = (now + tzOffsetAt(now).toLong() * 60_000L).floorDiv(86_400_000L)
        // mod keeps minutes-of-day within 0..1439 even for instants before the epoch.
        val mins = local.floorDiv(60_000L).mod(1440L)
        val hhmm = "${pad2(mins / 60)}:${pad2(mins % 60)}"
        // Past days also show only HH:MM, with no date.
        if (day <= today) return hhmm
        if (day == today + 1) return if (lang == "en") "tomorrow $hhmm" else "mañana $hhmm"
        val (_, m, d) = civil(day)
        // Example: month 3, day 5 → "Mar 5" in English, "05/03" in Spanish.
        return if (lang == "en") "${MESES_EN[(m - 1).toInt()]} $d" else "${pad2(d)}/${pad2(m)}"
    }

    fun view(
        q: Quota,
        now: Long,
        lang: String = "es",
        tzOffsetAt: ((Long) -> Int)? = null,
    ): QuotaView {
        val en = lang == "en"
        // Hora legible de un instante; null si el caller no dio zona.
        fun hora(t: Long): String? = tzOffsetAt?.let { whenText(t, now, it, lang) }
        // Label order: plan from the server, else the known agent name, else the raw agent id.
        val plan = q.plan ?: AGENT[q.agent] ?: q.agent
        // Empty strings are filtered so no leading or doubled separator appears.
        val parts = mutableListOf(plan, q.account).filter { it.isNotEmpty() }.toMutableList()
        var pct: Int? = null
        var windowLabel: String? = null
        // Exhaustion overrides the windows: no percent or reset text is shown while it lasts.
        val agotado = q.agotadoHasta != null && q.agotadoHasta > now
        if (agotado) {
            val h = hora(q.agotadoHasta!!)
            parts.add(
                when {
                    en && h != null -> "out until $h"
                    en -> "out"
                    h != null -> "agotado hasta $h"
                    else -> "agotado"
                },
            )
        } else if (q.windows.isNotEmpty()) {
            val mw = main(q, now)
            // Windows exist but every one has reset: show the reset text and leave pct null.
            if (mw == null) {
                parts.add(RESET_TEXT.getValue(if (en) "en" else "es"))
            } else {
                pct = pct(mw.usedPct)
                windowLabel = windowLabel(mw)
                parts.add(
                    when {
                        // Spanish puts a space before %: "80 % de 5 h" versus "80% of 5 h".
                        windowLabel != null -> if (en) "$pct% of $windowLabel" else "$pct % de $windowLabel"
                        en -> "$pct%"
                        else -> "$pct %"
                    },
                )
                // The reset time shows only when the window has resetsAt and the caller gave a
                // zone.
                val h = mw.resetsAt?.let { hora(it) }
                if (h != null) parts.add(if (en) "resets $h" else "se reinicia $h")
            }
        }
        val bodyText = parts.joinToString(" · ")
        // Antigüedad: se cita solo si la cuota trae un dato (agotada o con porcentaje)
        // medido hace FRESH_MS o más.
        val dated = agotado || pct != null
        // Only dated data gets an age; at 12 min old it reads "hace 12 min", at 9 min nothing is
        // added.
        val stale = dated && q.at != null && now - q.at >= FRESH_MS
        // stale already implies q.at is non-null.
        val agoText = if (stale) ago(now - q.at!!, lang) else null
        return QuotaView(
            text = if (agoText != null) "$bodyText · $agoText" else bodyText,
            bodyText = bodyText,
            stale = stale,
            agotado = agotado,
            pct = pct,
            windowLabel = windowLabel,
            agoText = agoText,
        )
    }

    // Solo el texto completo de view().
    fun text(
        q: Quota,
        now: Long,
        lang: String = "es",
        tzOffsetAt: ((Long) -> Int)? = null,
    ): String = view(q, now, lang, tzOffsetAt).text

    // Resumen de UNA cuota para el medidor: agotada (reset por llegar) → 100 % sobre la
    // ventana principal; si no, la ventana principal (la más restrictiva entre las vivas);
    // sin ventana viva → null.
    fun cuota(q: Quota, now: Long): QuotaCuota? {
        // Exhausted reports 100 whatever the window says; the label is null when no window is
        // live.
        if (q.agotadoHasta != null && q.agotadoHasta > now) {
            return QuotaCuota(100, windowLabel(main(q, now)))
        }
        // No live window gives null, so the meter shows nothing rather than 0.
        val mw = main(q, now) ?: return null
        return QuotaCuota(pct(mw.usedPct), windowLabel(mw))
    }
}
