package app.dorberex.protocol

/**
 * Row of strings where tono and pct may be null and the others are required.
 */
data class MapaCuentaFila(
    val nombre: String,
    val cuota: String,
    val tono: String?,
    val pct: Int?,
    val voz: String,
)
