/*
 * Holds one encargo record as an immutable value whose active flag is derived from its state
 * string rather than stored.
 */
package app.dorberex.protocol

/**
 * The trailing fields default to null or false, so callers can omit them.
 */
data class EncargoItem(
    val ref: String,
    val grantHash: String,
    val n: Int,
    val max: Int,
    val state: String,
    val stateText: String,
    val from: EncargoSide,
    val to: EncargoSide,
    val personName: String?,
    val sentAt: Long,
    val updatedAt: Long,
    val expiresAt: Long,
    val takenAt: Long?,
    val doneAt: Long?,
    val consultas: Int,
    val maxConsultas: Int,
    val chars: Int,
    val answerChars: Int,
    val cost: EncargoCost?,
    val reason: String?,
    val text: String? = null,
    val answer: String? = null,
    val nueva: Boolean = false,
    val start: String? = null,
    val confianza: Boolean = false,
    val lote: EncargoLoteRef? = null,
    val sinCuota: Boolean = false
) {
    /**
     * Recomputed by Encargo.active on each read, so it follows state even after copy().
     */
    val active: Boolean get() = Encargo.active(state)
}
