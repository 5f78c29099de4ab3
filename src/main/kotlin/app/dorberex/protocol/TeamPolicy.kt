package app.dorberex.protocol

/**
 * Política del equipo.
 */
data class TeamPolicy(
    val share: String = "owner",
    val maxLevel: String = "use",
    val newSessions: String = "private",
)
