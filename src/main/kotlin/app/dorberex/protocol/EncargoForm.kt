package app.dorberex.protocol

/**
 * Parámetros del modal Encargar.
 *
 * `targetServers` mapea cada sesionero al servidor del que salió.
 */
data class EncargoForm(
    val targets: List<String> = emptyList(),
    val max: Int = DEFAULT_MAX,
    val horas: Int = DEFAULT_HORAS,
    val minPorEncargo: Int = DEFAULT_MIN_POR_ENCARGO,
    val consultas: Int = DEFAULT_CONSULTAS,
    /** sessionId → id del servidor del que salió (vacío = el servidor de origen). */
    val targetServers: Map<String, String> = emptyMap(),
    val nota: String? = null,
    val prefs: String? = null,
    /** Skills descubiertos, como pares. */
    val skills: List<Pair<String, String>>? = null,
) {
    /** Marca o desmarca un sesionero, anclado al servidor `agentId` si se da. */
    fun toggle(sessionId: String, agentId: String? = null): EncargoForm =
        if (sessionId in targets) copy(
            targets = targets - sessionId,
            targetServers = targetServers - sessionId,
        ) else copy(
            targets = targets + sessionId,
            targetServers = if (agentId != null) targetServers + (sessionId to agentId) else targetServers,
        )

    /** (servidor, sesionero) por cada destino — el servidor de origen si no se anclo. */
    fun refs(origin: String): List<Pair<String, String>> = targets.map { t ->
        val s = targetServers[t] ?: origin
        // Server comes first and session second, because servers() reads `first` as the server.
        // With origin "o", targets [a, b] and only b pinned to "x", this gives [(o, a), (x, b)],
        // and servers("o") gives [o, x].
        s to t
    }

    /** Los servidores TOCADOS por esta selección (origen + cada sesionero mapeado), sin
     *  repetidos, origen primero. */
    fun servers(origin: String): List<String> =
        (listOf(origin) + refs(origin).map { it.first }).distinct()

    /**
     * These defaults only fill fields left out at construction. copy() in toggle keeps the current
     * values.
     */
    companion object {
        private const val DEFAULT_MAX = 10
        private const val DEFAULT_HORAS = 2
        private const val DEFAULT_MIN_POR_ENCARGO = 30
        private const val DEFAULT_CONSULTAS = 20
    }
}
