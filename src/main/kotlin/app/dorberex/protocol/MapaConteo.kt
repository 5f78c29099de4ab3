package app.dorberex.protocol

/**
 * Immutable record of five integer counts, with value-based equality.
 */
data class MapaConteo(val servidores: Int, val sesiones: Int, val repartos: Int, val enCurso: Int, val encargos: Int)
