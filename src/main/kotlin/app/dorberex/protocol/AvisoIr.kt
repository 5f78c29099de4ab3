package app.dorberex.protocol

/// Adonde tocar un aviso: a la respuesta o, si no existe aun, a la sesion
/// origen.
sealed interface AvisoIr {
    /// Hay respuesta: abrir su hoja.
    data class Lote(val id: String) : AvisoIr
    /// No hay respuesta: abrir la sesion origen.
    data class Sesion(val agentId: String, val sessionId: String, val nota: String? = null) : AvisoIr
    /// No hay nada que abrir: mostrar esto.
    data class Nada(val nota: String) : AvisoIr
}
