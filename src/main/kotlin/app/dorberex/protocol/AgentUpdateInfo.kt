package app.dorberex.protocol

/**
 * El `agentUpdate` crudo de una sesión.
 *
 *  - [from]: la versión en uso; puede ser `null`.
 *  - [to]: la versión nueva; puede ser `null`.
 *  - [restart]: si el reinicio está permitido.
 */
data class AgentUpdateInfo(
    val from: String?,
    val to: String?,
    val restart: Boolean,
)
