package app.dorberex.protocol

/**
 * Respuesta rápida: clave, quién, estado y tono.
 */
data class MapaRespuesta(val key: String, val quien: String, val estado: String, val tono: String)
