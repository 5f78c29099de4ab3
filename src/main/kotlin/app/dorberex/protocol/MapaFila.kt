package app.dorberex.protocol

/** Una fila clave/valor de la cabecera de detalle. */
data class MapaFila(
    val k: String,
    val v: String?,
    val hora: Long? = null,
    val plata: Double? = null,
    val tono: String? = null
)
