package app.dorberex.protocol

/**
 * Un destino: clave, agente (`agent`/`agentId`) y la línea asociada (`linea`).
 */
data class MapaDestino(
    val key: String,
    val agent: String?,
    val agentId: String,
    val linea: MapaLinea
)
