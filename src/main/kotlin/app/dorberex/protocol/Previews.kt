package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object Previews {
    val EPHEMERAL = 32768..60999   // rango de puertos efímeros
    private const val PROC_MAX = 40
    private const val PATH_MAX = 200

    private fun str(o: JsonObject, k: String): String? =
        o[k]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

    private fun clean(s: String?, max: Int): String? {
        // Over-long values are rejected, not truncated.
        if (s == null || s.isEmpty() || s.length > max) return null
        // solo ASCII imprimible, sin espacios.
        return if (s.all { it.code in 0x21..0x7E }) s else null
    }

    private val ADDR = Regex("^[0-9a-fA-F:.]{2,45}$")

    /** Valida una entrada del array `ports` (descarta las malformadas). */
    fun port(e: JsonElement?): PreviewPort? {
        val o = e as? JsonObject ?: return null
        // Non-numeric or out-of-Int values drop the whole entry.
        val n = (o["port"]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }) ?: return null
        if (n !in 1..65535) return null
        val pathRaw = clean(str(o, "path"), PATH_MAX)
        // A single leading slash is required; "//host" style values are dropped.
        val path = if (pathRaw?.startsWith("/") == true && !pathRaw.startsWith("//")) pathRaw else null
        // Only a bare JSON boolean counts; the string "true" gives web = false.
        val webRaw = (o["web"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.content
        val addrRaw = str(o, "addr")
        return PreviewPort(
            port = n,
            proc = clean(str(o, "proc"), PROC_MAX),
            since = str(o, "since"),
            path = path,
            addr = addrRaw?.takeIf { ADDR.matches(it) },
            web = webRaw == "true",
        )
    }

    fun ports(e: JsonElement?): List<PreviewPort>? =
        (e as? JsonArray)?.mapNotNull { port(it) }?.distinctBy { it.addr to it.port }

    /** Cambio de puertos de una sesión. null si es inválido. */
    fun parseChanged(data: JsonElement?): PreviewChange? {
        val o = data as? JsonObject ?: return null
        val id = str(o, "sessionId")?.takeIf { it.isNotBlank() } ?: return null
        // A missing or non-array ports rejects the change; an empty array is valid.
        val arr = ports(o["ports"]) ?: return null
        return PreviewChange(id, arr)
    }

    // Scripts: se antepone el runtime (node/python).
    private val SCRIPT = Regex("\\.(c?js|mjs|ts|mts|cts|py)$")
    val FRONT_PROCS = setOf(
        "vite", "next", "next-server", "nuxt", "nuxi", "astro", "remix",
        "storybook", "start-storybook", "webpack", "webpack-dev-server",
        "parcel", "svelte-kit", "rails", "http.server", "react-scripts",
        "ng", "gatsby", "eleventy", "hugo", "jekyll",
    )

    fun procLabel(proc: String?): String? =
        proc?.let { if (SCRIPT.containsMatchIn(it)) (if (it.endsWith(".py")) "python " else "node ") + it else it }

    /**
     * port 5173, path "/app", proc "vite" gives ":5173/app vite".
     */
    fun item(p: PreviewPort): String = ":${p.port}${p.path ?: ""}${procLabel(p.proc)?.let { " $it" } ?: ""}"

    private fun ephemeral(p: PreviewPort) = p.port in EPHEMERAL

    /** Puerto "principal": entre los que tienen path (o, si no hay, los web no efímeros),
     *  el más nuevo; desempata un frontend conocido y luego el puerto más bajo. */
    fun main(ports: List<PreviewPort>?): PreviewPort? {
        val list = (ports ?: emptyList()).distinctBy { it.addr to it.port }
        // Ports without a path count only when no port has one.
        val cands = list.filter { it.path != null }.ifEmpty { list.filter { it.web && !ephemeral(it) } }
        return cands.sortedWith(
            compareByDescending<PreviewPort> { it.since ?: "" }   // más nuevo primero
                .thenByDescending { if (it.proc != null && FRONT_PROCS.contains(it.proc)) 1 else 0 }
                .thenBy { it.port }                               // desempate determinista
        ).firstOrNull()
    }

    /** Lista visible: sin duplicados ni efímeros sin path, con el principal adelante. */
    fun visible(ports: List<PreviewPort>?): List<PreviewPort> {
        // Deduping by port after addr+port keeps only the first entry when a port is bound on
        // several addresses.
        val list = (ports ?: emptyList()).distinctBy { it.addr to it.port }.distinctBy { it.port }
        val vis = list.filter { it.path != null || !ephemeral(it) }
        // Picks main from the unfiltered input, then matches it by port only.
        val m = main(ports) ?: return vis
        return vis.filter { it.port == m.port } + vis.filter { it.port != m.port }
    }

    /** Línea para el header con los servidores visibles. */
    fun line(ports: List<PreviewPort>?): String? =
        visible(ports).takeIf { it.isNotEmpty() }?.joinToString(" · ", prefix = "Servidores: ") { item(it) }

    /** Texto del aviso de un servidor. */
    fun notice(p: PreviewPort): String = "Hay un servidor en :${p.port}${procLabel(p.proc)?.let { " ($it)" } ?: ""}"

    /** Puertos nuevos por número. Ignora addr. */
    fun added(prev: List<PreviewPort>?, next: List<PreviewPort>): List<PreviewPort> {
        // A null prev makes every port in next count as added.
        val had = (prev ?: emptyList()).map { it.port }.toSet()
        return next.distinctBy { it.port }.filter { it.port !in had }
    }
}
