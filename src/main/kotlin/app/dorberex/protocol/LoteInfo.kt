package app.dorberex.protocol

/** Lote de encargos recibido. */
data class LoteInfo(
    val id: String,
    val titulo: String,
    val tipo: String?,
    val total: Int,
    val grantHash: String,
    val from: EncargoSide,
    val sentAt: Long,
    val fallos: List<LoteFallo>,
)
