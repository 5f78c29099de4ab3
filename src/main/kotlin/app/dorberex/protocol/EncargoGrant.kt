package app.dorberex.protocol

/**
 * Un encargo y su tope.
 */
data class EncargoGrant(
    val hash: String,
    val state: String,
    val agentId: String,
    val from: String,
    val targets: List<String>,
    val personSub: String?,
    val personName: String?,
    val deviceId: String?,
    val max: Int,
    val used: Int,
    val maxMinPorEncargo: Int,
    val maxConsultas: Int,
    val exp: Long,
    val createdAt: Long,
    val revokedAt: Long?,
    val reason: String?,
    /** Agente de cada target. */
    val targetAgents: Map<String, String> = emptyMap(),
    /** Encargo hacia otro server. */
    val crossServer: Boolean = false,
    val prefs: String? = null,
    /** Skills del encargo; puede ser null. */
    val skills: List<String>? = null,
    /** Copia asociada al encargo; puede ser null. */
    val copia: GrantCopia? = null,
) {
    /** El tope sigue abierto: activo o agotado y sin expirar. */
    fun vigente(now: Long): Boolean = state in listOf("active", "exhausted") && exp > now
    /** Se puede borrar la copia: nueva, aún no borrada y el tope ya no está vigente. */
    fun copiaBorrable(now: Long): Boolean = copia?.nueva == true && !copia.borrada && !vigente(now)
    /** Agentes de los targets, únicos y distintos de [agentId]. */
    val otherServers: List<String> get() =
        targets.mapNotNull { targetAgents[it] }.filter { it != agentId }.distinct()
}
