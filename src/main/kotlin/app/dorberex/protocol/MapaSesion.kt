package app.dorberex.protocol

/**
 * Una sesión hija con su estado, cuenta, hijos y lo que pide.
 */
data class MapaSesion(val agentId: String, val sessionId: String, val agent: String?, val label: String?, val estado: String?, val account: String? = null, val hijos: List<Hijo> = emptyList(), val pide: String? = null, val puede: Boolean = true, val motivo: String? = null)
