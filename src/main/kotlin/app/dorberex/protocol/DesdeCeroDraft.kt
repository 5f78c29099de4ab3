package app.dorberex.protocol

/**
 * Arranque desde cero en curso, guardado como texto.
 *
 * Guarda nombres de agente, no ids; el aterrizaje se vincula por `session_id`.
 */
data class DesdeCeroDraft(
    val agente: String,
    val copia: String? = null,
    val pedido: String = "",
    val hex: String = EncargoApp.hex4(),
    val sessionId: String = EncargoApp.newSessionId(),
    /** Si hay que seguir con el arranque. */
    val seguir: Boolean = false,
)
