package app.dorberex.protocol

/**
 * Integer percentage with a nullable ventana; stale and agotado default to false.
 */
data class MapaCuota(val pct: Int, val ventana: String?, val stale: Boolean = false, val agotado: Boolean = false)
