package app.dorberex.protocol

/** Un encargo ENTERO: una fila por encargo con su ESTADO propio, NO son nodos del
 *  mapa de bots. A diferencia de [CadenaFila], aquí [grantHash] identifica el
 *  encargo entero. */
data class CadenaEncargo(
    val ref: String?,
    val grantHash: String,
    val n: Long?,
    val state: String?,
    val from: CadenaRef,
    val to: CadenaRef,
    val fromAgent: String?,
    val fromLabel: String?,
    val toAgent: String?,
    val toLabel: String?,
    val sentAt: Long?,
    val updatedAt: Long?,
    /** Lote al que pertenece; `null` = encargo suelto (sin paraguas). */
    val lote: EncargoLoteRef? = null,
    /** Encargo marcado como `sin_cuota`. */
    val sinCuota: Boolean = false,
)
