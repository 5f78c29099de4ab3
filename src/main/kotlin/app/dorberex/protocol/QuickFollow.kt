package app.dorberex.protocol

/**
 * Repartido al vuelo enviado: lo que se recuerda de el (origen, permiso, hora de
 * envio y destino) para seguirlo despues.
 */
data class QuickFollow(
    val agentId: String,
    val origin: String,
    val grantHash: String,
    val sentAt: Long,
    val dest: String,
    val destAgent: String?,
    val destLabel: String?,
    val kickoff: String,
)
