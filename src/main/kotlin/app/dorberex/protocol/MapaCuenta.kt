package app.dorberex.protocol

/**
 * Account entry: agent and sinCuota are required, account may be null, and cuota, quota and plan
 * default to null.
 */
data class MapaCuenta(
    val agent: String,
    val account: String?,
    val sinCuota: Boolean,
    val cuota: MapaCuota? = null,
    val quota: Quota? = null,
    val plan: String? = null,
)
