package app.dorberex.protocol

/**
 * Una instantánea del cupo de un agente + cuenta.
 */
data class Quota(
    val agent: String,
    val account: String,
    val plan: String?,
    val windows: List<QuotaWindow>,
    val agotadoHasta: Long? = null,
    val at: Long? = null,
)
