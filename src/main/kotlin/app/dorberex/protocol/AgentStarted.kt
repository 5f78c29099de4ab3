package app.dorberex.protocol

/**
 * Qué aceptó el backend para la sesión lanzada.
 * `sessionId` puede ser `null`.
 */
data class AgentStarted(
    /** Ref de la sesión. */
    val ref: String,
    /** Id del agente lanzado. */
    val agent: String,
    /** Carpeta que aceptó el backend. */
    val cwd: String,
    /** Id de sesión, o `null`. */
    val sessionId: String?,
    /** Si se creó una sesión nueva. */
    val created: Boolean,
)
