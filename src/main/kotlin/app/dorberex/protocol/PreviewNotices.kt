package app.dorberex.protocol

/**
 * Convierte los puertos de preview NUEVOS de una sesión en líneas de aviso,
 * una sola vez por `server|sesión|puerto`. Los puertos efímeros no avisan.
 */
class PreviewNotices {
    private val seen = LinkedHashSet<String>()

    fun on(
        server: String,
        sessionId: String,
        prev: List<PreviewPort>?,
        next: List<PreviewPort>,
        viewing: Boolean,
        nowMs: Long,
    ): List<String> {
        if (!viewing) return emptyList()
        val out = ArrayList<String>()
        for (p in Previews.added(prev, next)) {
            // Ephemeral ports are never recorded, and add() returns false for a key already seen.
            if (p.port !in Previews.EPHEMERAL && seen.add("$server|$sessionId|${p.port}")) {
                out.add(Previews.notice(p))
            }
        }
        // Cota del ledger: se descartan las entradas más antiguas.
        while (seen.size > 500) seen.remove(seen.first())
        return out
    }
}
