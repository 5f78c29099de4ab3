package app.dorberex.protocol

/**
 * Data-class equality covers every field, including depth and ramas, so match rows across
 * refreshes by stableKey instead.
 */
data class CadenaFila(
    val arbol: Int,
    val key: String,
    val depth: Int,
    val sangria: Int,
    val ramas: List<Boolean>,
    val miga: List<String>?,
    val via: CadenaVia?,
    val tipo: String,
    val encarga: CadenaEncarga?,
    /** Caminos de esta hoja. Vacío = hoja de rama sola. */
    val camino: List<String> = emptyList(),
    /** Agregado lógico de la hoja. `null` = hoja suelta. */
    val lote: CadenaLote? = null,
) {
    /**
     * Clave ESTABLE de la hoja a través de refrescos: `tipo` + `via.de` (el padre,
     * vacío si no hay) + `key`.
     */
    val stableKey: String get() = "$tipo|${via?.de ?: ""}|$key"
}
