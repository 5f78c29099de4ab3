package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Preview de puertos: el puerto REMOTO del agente se abre en un puerto
 * LOCAL del dispositivo.
 */
object PreviewTunnel {
    const val VERSION: Int = 1

    /** Tamaño de chunk. */
    const val CHUNK: Int = 32768
    /**
     * This is 4 × CHUNK (4 × 32768).
     */
    const val CONN_WINDOW: Int = 131072
    /** Conexiones de UNA preview. */
    const val CONN_MAX: Int = 16
    /** Túneles simultáneos. */
    const val TUNNEL_MAX: Int = 4

    /** Direcciones de escucha aceptadas, en orden de preferencia. */
    private val ADDRS = listOf("127.0.0.1", "::1", "0.0.0.0", "::")

    /**
     * True only when "previewTunnel" is a non-string integer of at least 1. A quoted "1", a
     * fraction, a missing key or a non-object all give false.
     */
    fun ready(list: JsonElement?): Boolean =
        ((list as? JsonObject)?.get("previewTunnel") as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?.let { it >= 1 } ?: false

    /**
     * Dirección con la que escucha `port`: la primera de ADDRS entre las
     * declaradas para ese puerto; null si ninguna es aceptada.
     */
    fun addrFor(ports: List<PreviewPort>?, port: Int): String? {
        val mine = (ports ?: emptyList()).filter { it.port == port }.map { it.addr }
        return ADDRS.firstOrNull { it in mine }
    }

    /**
     * URL local del puerto del agente. `path` solo se usa si es una ruta
     * absoluta de caracteres imprimibles de hasta 200; si no, "/".
     */
    fun localUrl(localPort: Int, path: String? = null): String {
        // The '!'..'~' range rejects spaces and control characters. A leading "//" or any
        // backslash falls back to "/".
        val p = if (path != null && path.isNotEmpty() && path.length <= 200 &&
            path.all { it in '!'..'~' } && path.startsWith("/") &&
            !path.startsWith("//") && !path.contains('\\')
        ) path else "/"
        return "http://localhost:$localPort$p"
    }

    fun openLine(localPort: Int): String = "Abierto en localhost:$localPort"

    /** Errores → línea de estado. */
    fun errorText(code: String?, message: String?): String = when {
        // The message is checked before the code, so an unknown-method message wins over
        // "needs-uv".
        message?.startsWith("método desconocido") == true ->
            "Este servidor todavía no abre previews: actualizalo"
        code == "needs-uv" || code == "needs-registration" ->
            "Hace falta Touch ID para abrirla"
        else -> message?.map { if (it.code < 0x20 || it.code == 0x7f) ' ' else it }
            ?.joinToString("")?.trim()?.take(200)
            ?.takeIf { it.isNotEmpty() } ?: "No se pudo abrir la preview"
    }
}
