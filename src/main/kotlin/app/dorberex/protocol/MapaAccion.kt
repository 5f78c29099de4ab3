package app.dorberex.protocol

/**
 * Acción contextual de un nodo del mapa.
 *
 * `lote` es opcional: el id del lote asociado, si lo hay.
 * `habilitada=false` puede venir con su `motivo`.
 */
data class MapaAccion(
    val id: String,
    val label: String,
    val estilo: String,
    val habilitada: Boolean = true,
    val lote: String? = null,
    val motivo: String? = null,
)
