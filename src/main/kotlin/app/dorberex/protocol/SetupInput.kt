package app.dorberex.protocol

/** Defaults are the empty state. */
data class SetupInput(
    val servers: Int = 0,
    val firstApproval: Boolean = false,
    val firstElsewhere: Boolean = false,
    val pocket: Boolean = false,
    val termOpened: Boolean = false,
    val termFromGuided: Boolean = false,
    val recovery: Boolean = false,
    val invited: Boolean = false,
    val dismissed: Set<String> = emptySet(),
)
