package app.dorberex.protocol

/** Un paso dentro de una tira. */
data class CadenaPaso(
    val key: String,
    val via: CadenaVia?,
    val tipo: String,
)
