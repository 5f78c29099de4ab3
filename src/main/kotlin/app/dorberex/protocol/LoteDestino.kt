package app.dorberex.protocol

/**
 * Un destino resuelto del lote: el encargo, si quedó sin cuota, su veredicto y el
 * fallo, si lo hubo.
 */
data class LoteDestino(
    val e: EncargoItem,
    val sinCuota: Boolean,
    /** Veredicto textual; null si no lo hay. */
    val veredicto: String?,
    /** Qué lado falló y por qué; null si no falló. */
    val fallo: LoteFallo? = null,
)
