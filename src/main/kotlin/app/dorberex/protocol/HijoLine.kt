package app.dorberex.protocol

/** Una línea del árbol: hijo con mark/word ya resueltos y sinceMs para el reloj en vivo. */
data class HijoLine(
    val type: String,
    val mark: String,
    val word: String,
    val state: String,
    val sinceMs: Long?,
)
