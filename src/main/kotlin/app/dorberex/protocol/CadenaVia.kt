package app.dorberex.protocol

/**
 * Un eslabón del árbol que ve el visor: [de] pasa hacia [estado] con [texto]. [tono] es
 * el tono con que se muestra, y [ref] la referencia de la acción, si la lleva.
 */
data class CadenaVia(
    val de: String,
    val estado: String,
    val texto: String,
    val tono: String,
    val ref: String?,
)
