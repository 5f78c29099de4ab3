package app.dorberex.protocol

/// De donde sale un aviso de respuesta.
data class AvisoRuta(val host: String, val sessionId: String, val lote: String?)
