package app.dorberex.protocol

/** Una sesión de agente. */
data class CadenaSesion(
    val agentId: String,
    val sessionId: String,
    val agent: String?,
    val label: String?,
)
