package app.dorberex.protocol

/**
 * Una fila de la lista. `depth` es la profundidad de árbol.
 */
data class MapaFilaLista(
    val id: String,
    val key: String,
    val depth: Int,
    val tipo: String,
    val titulo: String,
    val agent: String?,
    val linea: String,
    val tono: String,
    val en: String?,
    val exp: Long? = null,
    val n: Int = 0,
    val abierta: Boolean = false
)
