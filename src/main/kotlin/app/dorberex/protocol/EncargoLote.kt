package app.dorberex.protocol

/** Lote de encargos con los destinos a los que se envió. */
data class EncargoLote(
  val id: String,
  val titulo: String,
  val grantHash: String,
  val from: EncargoSide,
  val sentAt: Long,
  val k: Int,
  val n: Int,
  val activos: Int,
  val permisos: Int,
  val sinCuota: Int,
  val destinos: List<LoteDestino>,
  val tipo: String? = null,
  val fallidos: Int = 0,
)
