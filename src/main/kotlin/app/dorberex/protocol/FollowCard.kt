package app.dorberex.protocol

/**
 * La tarjeta de seguimiento del despacho del agente. `foldedTitle` es el título
 * que se muestra cuando está plegada.
 */
data class FollowCard(
    val title: String,
    val steps: List<FollowStep>,
    val footer: String?,
    val over: Boolean,
    val folded: Boolean,
    val foldedTitle: String,
)
