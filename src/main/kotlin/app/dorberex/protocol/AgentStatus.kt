package app.dorberex.protocol

/**
 * Estado de un agente: si está instalado, su versión y su cuenta.
 */
data class AgentStatus(
    val id: String,
    val name: String,
    val installed: Boolean,
    val version: String? = null,
    val account: String? = null,
    val prompt: Boolean = true,      // el agente acepta un prompt inicial
) {
    /** Listo cuando el agente está instalado y la cuenta no figura como "no". */
    val ready: Boolean get() = installed && account != "no"
}
