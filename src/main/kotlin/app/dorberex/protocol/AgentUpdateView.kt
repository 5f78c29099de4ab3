package app.dorberex.protocol

/**
 * Lo que el host dibuja tal cual: [version] (puede faltar), si hay [button] de reinicio
 * y si el agente está ocupado ([busy]).
 */
data class AgentUpdateView(
    val version: String?,
    val button: Boolean,
    val busy: Boolean,
)
