package app.dorberex.protocol

import java.util.ArrayList

class EncargoLoteAcc(
    val id: String,
    val titulo: String,
    val tipo: String?,
    val total: Int,
    val grantHash: String,
    val from: EncargoSide,
    val sentAt: Long,
) {
    /**
     * Filled in sorted order, then copied out into EncargoLote.
     */
    val destinos = ArrayList<LoteDestino>()
}
