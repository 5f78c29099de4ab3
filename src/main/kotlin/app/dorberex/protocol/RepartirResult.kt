package app.dorberex.protocol

/**
 * Omitting nueva leaves it null, which means this distribution created no new session.
 */
data class RepartirResult(
    val grant: EncargoGrant,
    val lote: EncargoLoteRef?,
    val resultados: List<RepartirResultado>,
    val receive: Boolean?,
    /** Sesión NUEVA creada por este reparto, si la hubo. */
    val nueva: RepartirNuevaHecha? = null,
)
