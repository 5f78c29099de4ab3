package app.dorberex.protocol

/**
 * Un actor (target u origen) de un encargo. [agent] es su CLI, [label] su nombre.
 * [server] (nombre del servidor) y [account] son null cuando no se informan.
 */
data class EncargoSide(
    val agentId: String,
    val sessionId: String,
    val agent: String?,
    val label: String?,
    val server: String? = null,
    val account: String? = null,
)
