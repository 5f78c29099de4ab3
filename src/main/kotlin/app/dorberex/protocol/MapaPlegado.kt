package app.dorberex.protocol

/**
 * Chip plegado de una máquina del mapa (offline + total).
 */
data class MapaPlegado(
    val agentId: String,
    val name: String,
    val offline: Boolean,
    val total: Int,
)
