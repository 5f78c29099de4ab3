package app.dorberex.protocol

/** Un paso de la tarjeta de seguimiento del despacho del agente. */
data class FollowStep(
    val mark: StepMark,
    val text: String,
    val action: StepAction? = null,
    val actionLabel: String? = null,
    val help: String? = null,
)
