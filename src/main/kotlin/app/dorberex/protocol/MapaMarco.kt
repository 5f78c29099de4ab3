package app.dorberex.protocol

/** Un marco del mapa sobre un conjunto de servidores. */
data class MapaMarco(
  val key: String, val hash: String, val de: String, val agentId: String, val server: String,
  val lote: String?, val alcance: List<String>, val destinos: Int, val servidores: Int,
  val used: Int, val max: Int, val exp: Long, val estado: String, val vigente: Boolean,
  val x: Int, val y: Int, val w: Int, val h: Int,
)
