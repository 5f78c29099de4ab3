package app.dorberex.protocol

import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lógica pura y textos de Reportes.
 */
object Reportes {
    // Topes de largo del título, el texto y los comentarios.
    const val MAX_TITULO = 120
    const val MAX_TEXTO = 4000
    const val MAX_COMENTARIO = 2000

    // Intervalo mínimo entre checks de cambios (5 min).
    const val CHECK_MS = 300_000L

    /**
     * Linked map: its order fixes the order of context fields; the value is each field's length
     * cap.
     */
    val CONTEXTO = linkedMapOf(
        "app" to 80,
        "appVersion" to 80,
        "build" to 80,
        "plataforma" to 80,
        "pantalla" to 80,
        "idioma" to 80,
        "error" to 300,
    )

    /**
     * Server states mapped to user labels; an unknown state is shown as its raw code by estado().
     */
    val ESTADO = mapOf(
        "nuevo" to "Recibido",
        "en_evaluacion" to "En evaluación",
        "planificado" to "Planificado",
        "en_curso" to "En curso",
        "necesita_info" to "Necesitamos más datos",
        "resuelto" to "Resuelto",
        "descartado" to "Descartado",
        "duplicado" to "Duplicado",
    )

    val CTX_LABEL = mapOf(
        "app" to "App",
        "appVersion" to "Versión",
        "build" to "Build",
        "plataforma" to "Plataforma",
        "pantalla" to "Pantalla",
        "idioma" to "Idioma",
        "error" to "Error del aviso",
    )

    const val REPORTAR = "Reportar"
    const val MIS_REPORTES = "Mis reportes"
    const val ENTRADA = "Reportar un error o una mejora"
    const val ENTRADA_SUB = "Lo lee el equipo de Dorberex. Ves cómo sigue en Mis reportes."
    const val REPORTAR_ESTO = "Reportar esto"
    const val TIPO = "Tipo"
    const val TITULO = "Título"
    const val CONTANOS = "Contanos"
    const val TITULO_PLACEHOLDER = "Opcional: si no, la primera línea"
    const val TEXTO_PLACEHOLDER = "Qué pasó o qué te gustaría. Si es un error: qué hiciste, qué esperabas y qué pasó."
    const val SE_ENVIA = "Se envía también"
    const val LO_ENVIADO = "Lo que se envió con el reporte"
    const val AVISO = "No pegues claves, tokens ni datos de clientes."
    const val PENDIENTE = "Este reporte todavía no llegó. Lo reintentamos solos; también podés tocar Reintentar."
    const val NO_SE_PUDO = "No se pudo enviar. Quedó guardado acá y lo reintentamos solos."
    const val FALTA_TEXTO = "Escribí qué pasó o qué te gustaría."
    const val ENMASCARADO = "Ocultamos algo que parecía una clave o un token."
    const val ANONIMO = "Se envió sin tu organización: entrá con Google para que quede a tu nombre."
    const val SEGUI = "Vas a ver cómo sigue en Mis reportes."
    const val VER = "Ver el reporte"
    const val OTRA = "Reportar otra cosa"
    const val ENVIAR = "Enviar"
    const val ENVIANDO = "Enviando…"
    const val REINTENTAR = "Reintentar"
    const val CARGANDO = "Cargando…"
    const val NINGUNO = "Todavía no mandaste ningún reporte."
    const val VER_MAS = "Ver más"
    const val CON_CAMBIOS = "Con cambios sin ver"
    const val COMENTAR = "Comentar"
    const val COMENTARIO = "Agregá un comentario…"
    const val COMENTARIO_INFO = "Contanos lo que te pedimos…"
    const val SIN_RED = "No llegamos al hub. Probá de nuevo en un rato."

    fun enviado(ref: String) = "✓ Enviado como $ref"
    fun estado(e: String) = ESTADO[e] ?: e
    /**
     * Any type other than "mejora" is labelled as an error.
     */
    fun tipo(t: String) = if (t == "mejora") "Mejora" else "Error"
    fun cambios(n: Int) = "$n con cambios sin ver"
    fun duplicado(ref: String) = "Es el mismo que $ref: lo seguimos ahí."
    fun resuelto(version: String) = "Resuelto en $version"

    // El contexto técnico: solo las claves de CONTEXTO.
    fun contexto(
        app: String, appVersion: String? = null, build: String? = null,
        plataforma: String? = null, pantalla: String? = null,
        idioma: String? = "es", error: String? = null,
    ): Map<String, String> = limpiar(
        mapOf(
            "app" to app, "appVersion" to appVersion, "build" to build,
            "plataforma" to plataforma, "pantalla" to pantalla,
            "idioma" to idioma, "error" to error,
        ),
    )

    /**
     * Runs of control chars collapse into one space: "a\n\r\nb" → "a b".
     */
    private val CONTROL = Regex("[\\u0000-\\u001f\\u007f]+")

    // Acota, cambia los controles por espacios y omite vacíos.
    fun limpiar(raw: Map<String, String?>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Iterates CONTEXTO, not raw: unknown keys are dropped and the output order is fixed.
        for ((k, max) in CONTEXTO) {
            // Trimmed before the emptiness test, so whitespace-only values are omitted.
            val v = raw[k]?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            // The cap counts UTF-16 units after control runs are collapsed.
            out[k] = v.replace(CONTROL, " ").take(max)
        }
        return out
    }

    // Clave de idempotencia: 16 bytes aleatorios en base64url.
    fun nuevoIdem(): String = b64u(Crypto.randomBytes(16))

    // Clave de contenido: forma canónica de tipo, título, texto y contexto.
    fun clave(payload: JsonObject): String = canonical(
        JsonArray(
            listOf(
                payload["tipo"] ?: JsonPrimitive(""),
                payload["titulo"] ?: JsonPrimitive(""),
                payload["texto"] ?: JsonPrimitive(""),
                payload["contexto"] ?: JsonObject(emptyMap()),
            ),
        ),
    )

    /** Qué hacer al abrir "Mis reportes" según el permiso del check: refrescar si está
     *  activo, preguntar si no se sabe, preguntar ya si está apagado y pasó CHECK_MS,
     *  u omitir. Decisión pura, sin I/O. */
    enum class Revision { Refrescar, Preguntar, PreguntarYa, Nada }

    /**
     * checkedAt is only consulted when the check is off (false).
     */
    fun revisar(enabled: Boolean?, checkedAt: Long, now: Long): Revision = when {
        enabled == true -> Revision.Refrescar
        enabled == null -> Revision.Preguntar
        // Example: checkedAt 0 and now 300_000 → PreguntarYa; now 299_999 → Nada.
        now - checkedAt >= CHECK_MS -> Revision.PreguntarYa
        else -> Revision.Nada
    }

    /** Reintentar solo si no hubo red ('offline' o status 0) o el hub falló (5xx).
     *  Los demás rechazos no se reintentan solos. */
    fun reintentable(e: OrgException): Boolean =
        e.code == "offline" || e.status == 0 || e.status >= 500

    /** ISO-8601 → "dd/mm/aa hh:mm" en hora local. offsetMs da el desfase UTC→local.
     *  Si no parsea, devuelve iso crudo. */
    fun fecha(iso: String?, offsetMs: (Long) -> Long): String {
        // Null gives an empty string; text that fails to parse is returned unchanged.
        if (iso == null) return ""
        // Instant.parse needs an offset or Z; a bare local time fails and is shown raw.
        val utc = runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrNull()
            ?: return iso
        // offsetMs is looked up at the UTC instant, not at the local one.
        val local = utc + offsetMs(utc)
        // días desde epoch → y/m/d (civil_from_days)
        val z = Math.floorDiv(local, 86_400_000L) + 719468
        val era = Math.floorDiv(z, 146097L)
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        // Keeps only the last two digits of the year; the century is dropped.
        val y = (yoe + era * 400 + if (m <= 2) 1 else 0) % 100
        // floorMod keeps the time of day within 0..86_399_999 for instants before the epoch.
        val ms = Math.floorMod(local, 86_400_000L)
        val min = ms / 60_000
        fun two(n: Long) = n.toString().padStart(2, '0')
        return "${two(d)}/${two(m)}/${two(y)} ${two(min / 60)}:${two(min % 60)}"
    }
}
