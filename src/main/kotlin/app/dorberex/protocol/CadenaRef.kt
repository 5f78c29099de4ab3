/*
 * Names one agent session by agent and session ids, with a joined key.
 */
package app.dorberex.protocol

/**
 * Data class equality compares both ids together.
 */
data class CadenaRef(
    val agentId: String,
    val sessionId: String,
) {
    /** Clave compuesta: agentId|sessionId. */
    val key: String get() = "$agentId|$sessionId"
}
