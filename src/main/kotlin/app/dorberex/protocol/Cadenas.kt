package app.dorberex.protocol

/** El listado de cadenas del visor: sus filas y los nodos por clave. */
data class Cadenas(
    val filas: List<CadenaFila>,
    val nodos: Map<String, CadenaNodo>,
) {
    /** Las claves de todos los nodos. */
    val keys: Set<String>
        get() = nodos.keys
}
