package app.dorberex.protocol

/** Costo del par: `from` y `to`; `fromNow`, `toNow` y `toAfter` son opcionales. */
data class EncargoCost(
    val from: Double?,
    val to: Double?,
    val fromNow: Double? = null,
    val toNow: Double? = null,
    val toAfter: Double? = null,
)
