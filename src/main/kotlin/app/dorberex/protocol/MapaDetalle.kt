package app.dorberex.protocol

/**
 * Un nodo completo. `filas` metadata, `respuestas` las respuestas del nodo,
 * `texto` el contenido (puede ser null), `acciones` las acciones disponibles.
 */
data class MapaDetalle(
    val key: String,
    val tipo: String,
    val titulo: String,
    val sub: String,
    val tono: String,
    val filas: List<MapaFila>,
    val respuestas: List<MapaRespuesta>,
    val texto: String?,
    val acciones: List<MapaAccion>
)
