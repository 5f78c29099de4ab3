package app.dorberex.protocol

/** Un lote de la cadena: id, titulo, k de n, y de quién viene (de). */
data class CadenaLote(
    val id: String,
    val titulo: String,
    val k: Int,
    val n: Int,
    val de: String,
)
