package app.dorberex.protocol

/** Un nodo del grafo de cadenas. */
data class CadenaNodo(
    val key: String,
    val agentId: String,
    val sessionId: String,
    val agent: String?,
    val label: String,
    val fantasma: String?,
)
