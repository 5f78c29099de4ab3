package app.dorberex.protocol

/** Un nodo del mapa. Solo cuenta, necesita, linea, subagentes, de, respuesta, consumo y la posición son mutables. */
class MapaNodo(
  val key: String, val tipo: String,
  val agentId: String,
  val sessionId: String? = null,
  val agent: String? = null,
  val label: String? = null,
  val estado: String? = null,                              // sesión
  val fantasma: String? = null,                            // sesión
  var account: String? = null,                             // sesión
  val pide: String? = null,                                // sesión
  val puede: Boolean = false,                              // sesión
  val motivo: String? = null,                              // sesión
  val rol: String? = null,                                 // agente
  var necesita: Boolean = false,                           // agente
  var linea: MapaLinea? = null,                            // agente / sub
  var subagentes: MapaSubs? = null,                        // agente
  val lotes: MutableList<String> = mutableListOf(),        // agente
  var de: String? = null,                                  // marco
  var respuesta: String? = null,                           // marco
  var consumo: Double? = null,                             // marco
  val id: String? = null,                                  // lote
  val titulo: String? = null,
  val k: Int = 0, val n: Int = 0,
  val loteTipo: String? = null,                            // lote
  val grantHash: String? = null,
  val activos: Int = 0, val permisos: Int = 0, val sinCuota: Int = 0,
  val destinos: List<MapaDestino> = emptyList(),
  val subTipo: String? = null,                             // sub
  val state: String? = null,                               // sub
  val mark: String = "",                                   // sub
  val word: String = "",                                   // sub
  val mas: Int = 0,                                        // sub agrupado
  val abierta: Boolean = false,                            // sub agrupado
  var x: Int = 0, var y: Int = 0,
  val w: Int, val h: Int,
)
