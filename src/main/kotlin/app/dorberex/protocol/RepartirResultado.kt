package app.dorberex.protocol

/**
 * Each entry describes one delivery; nueva defaults to false, so reused sessions need not set it.
 */
data class RepartirResultado(
    val sessionId: String?,
    val ok: Boolean,
    val ref: String?,
    val code: String?,
    val error: String?,
    /** Esta entrega creó la sesión al vuelo, no reutilizó una. */
    val nueva: Boolean = false,
)
