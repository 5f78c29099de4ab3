package app.dorberex.protocol

/** Una tira: sus ancestros, el paso actual y sus hijos. */
data class CadenaTira(
    val arbol: Int,
    val ancestros: List<CadenaPaso>,
    val actual: CadenaPaso,
    val hijos: List<CadenaPaso>,
)
