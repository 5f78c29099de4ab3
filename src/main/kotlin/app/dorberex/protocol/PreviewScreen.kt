package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Vista de PANTALLA del agente (v2): lectura de lo que anuncia el servidor,
 * tamaños, toques y texto normalizados, fotogramas entrantes y líneas de
 * estado para los errores.
 */
object PreviewScreen {
    /**
     * Minimum `version` a server must report for canView; a missing or lower value means no view.
     */
    const val VERSION: Int = 2

    /** Lados pedidos para el cuadro: mínimo común y topes de anchura/altura. */
    const val MIN_SIDE: Int = 160
    const val MAX_W: Int = 1280
    const val MAX_H: Int = 1600

    /** Límite del texto de un tecleo. */
    const val TEXT_MAX: Int = 500

    /** Texto de la acción que abre la vista. */
    const val LABEL: String = "Ver pantalla del agente"

    /** Topes del contenedor de visualización. */
    const val VIEW_MIN_W: Int = 240
    const val VIEW_MAX_W: Int = 1024
    const val VIEW_MIN_H: Int = 320
    const val VIEW_MAX_H: Int = 2000

    /** Mensaje si el servidor todavía no tiene la vista. */
    const val VIEW_OLD: String = "Este servidor todavía no tiene la vista de teléfono: actualizalo"

    /** La vista existe desde la versión 2 (campo numérico `version`). */
    fun canView(opened: JsonElement?): Boolean =
        ((opened as? JsonObject)?.get("version") as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?.let { it >= VERSION } ?: false

    /**
     * Tamaño del contenedor, acotado a los topes. Inválido (no finito o sin
     * área) → null.
     */
    fun view(w: Double, h: Double): Pair<Int, Int>? {
        // Rejected before rounding: NaN would otherwise pass coerceIn unchanged and become 0
        // through toInt.
        if (
            w.isNaN() || h.isNaN() || w.isInfinite() || h.isInfinite() ||
            w <= 0.0 || h <= 0.0
        ) return null
        // Rounded, then clamped: 239.5 → 240, 2500.2 wide → 1024, 0.4 tall → 320.
        return jsRound(w).coerceIn(VIEW_MIN_W.toDouble(), VIEW_MAX_W.toDouble()).toInt() to
            jsRound(h).coerceIn(VIEW_MIN_H.toDouble(), VIEW_MAX_H.toDouble()).toInt()
    }

    /** El servidor anuncia `previewScreen` numérico >= 1. */
    fun ready(list: JsonElement?): Boolean =
        ((list as? JsonObject)?.get("previewScreen") as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?.let { it >= 1 } ?: false

    /** La sesión tiene la pantalla abierta: `screen` es el booleano true. */
    fun open(session: JsonElement?): Boolean =
        (session as? JsonObject)?.get("screen")?.let {
            (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content == "true"
        } ?: false

    /** Redondeo como JS Math.round: mitades hacia arriba. */
    private fun jsRound(v: Double): Double = kotlin.math.floor(v + 0.5)

    /**
     * Missing or non-finite side asks for the maximum instead of failing.
     */
    private fun side(v: Double?, max: Int): Int {
        val n = v ?: return max
        if (n.isNaN() || n.isInfinite()) return max
        // Example: 100.0 → 160, 640.5 → 641, 1400.0 with max 1280 → 1280.
        return jsRound(n).coerceIn(MIN_SIDE.toDouble(), max.toDouble()).toInt()
    }

    /**
     * Width capped by MAX_W, height by MAX_H; (null, null) gives (1280, 1600).
     */
    fun size(w: Double?, h: Double?): Pair<Int, Int> =
        side(w, MAX_W) to side(h, MAX_H)

    /** Round a 4 decimales. */
    private fun tapR(v: Double): Double = jsRound(v * 10000.0) / 10000.0

    /**
     * Toque normalizado a [0,1] respecto de la caja w×h. Null si algún valor
     * no es finito, la caja no tiene área o el toque cae fuera de ella.
     */
    fun tap(x: Double, y: Double, w: Double, h: Double): Pair<Double, Double>? {
        if (listOf(x, y, w, h).any { it.isNaN() || it.isInfinite() }) return null
        if (w <= 0.0 || h <= 0.0) return null
        // Edges count as inside: x == w gives 1.0, x == 0 gives 0.0.
        if (x < 0.0 || y < 0.0 || x > w || y > h) return null
        // Example: (50, 30) in a 200×120 box → (0.25, 0.25); a ratio of 1/3 → 0.3333.
        return tapR(x / w) to tapR(y / h)
    }

    /**
     * Texto de un tecleo: caracteres de control → espacio, tope de TEXT_MAX.
     * Vacío o en blanco → null.
     */
    fun text(s: String?): String? {
        if (s == null) return null
        // Each control char (below 0x20, and 0x7f) is swapped one-for-one, so the length is
        // unchanged before the cap.
        var t = s.map { if (it.code < 0x20 || it.code == 0x7f) ' ' else it }.joinToString("")
        if (t.length > TEXT_MAX) {
            // The cap counts UTF-16 units, not code points.
            t = t.take(TEXT_MAX)
            // No partir un par suplente al medio.
            if (t.last().isHighSurrogate()) t = t.dropLast(1)
        }
        // Text made only of control chars has become all spaces here, so it returns null.
        return if (t.isBlank()) null else t
    }

    /**
     * Errores → línea de estado. `needs-uv` y `needs-registration` piden
     * reautenticarse con `bio`, la biometría del caller (Face ID / Touch ID).
     */
    fun errorText(
        code: String?,
        message: String?,
        bio: String = "Face ID",
    ): String = when {
        // Checked first, so an unknown-method message wins over any code.
        message?.startsWith("método desconocido") == true ->
            "Este servidor todavía no muestra la pantalla del agente: actualizalo"
        code == "needs-uv" || code == "needs-registration" ->
            "Hace falta $bio para tocar la pantalla"
        code == "navegador" ->
            "El agente no tiene un navegador abierto"
        code == "cuadro" ->
            "La pantalla cambió: tocá de nuevo"
        else -> message?.map { if (it.code < 0x20 || it.code == 0x7f) ' ' else it }
            ?.joinToString("")?.trim()?.take(200)
            ?.takeIf { it.isNotEmpty() } ?: "No se pudo mostrar la pantalla del agente"
    }

    /**
     * Fotograma entrante: `seq`, `data` no vacío y tamaño `w`/`h` (0 si
     * falta).
     */
    fun frame(data: JsonElement?): ScreenFrame? {
        val o = (data as? JsonObject) ?: return null
        // A frame without an integer seq is dropped entirely; w and h default to 0 instead.
        val seq = frameInt(o, "seq") ?: return null
        // runCatching turns a non-primitive `data` into null instead of throwing.
        val d = o["data"]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
            ?.takeIf { it.isNotEmpty() } ?: return null
        return ScreenFrame(seq, d, frameInt(o, "w") ?: 0, frameInt(o, "h") ?: 0)
    }

    /**
     * Fractional, non-numeric or non-primitive values read as null; a numeric string like "3"
     * still parses.
     */
    private fun frameInt(o: JsonObject, k: String): Int? =
        o[k]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }

    private fun cutS(o: JsonObject?, k: String): String? =
        o?.get(k)?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

    /** Cierre de la captura → línea de estado por errorText. */
    fun cut(data: JsonElement?, bio: String = "Face ID"): String {
        val o = data as? JsonObject
        // A known code still overrides the message; with neither code nor error, the fixed cut
        // text is shown.
        return errorText(cutS(o, "code"), cutS(o, "error") ?: "Se cortó la pantalla del agente", bio)
    }
}
