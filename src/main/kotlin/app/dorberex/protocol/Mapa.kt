package app.dorberex.protocol

/**
 * Tablero completo del mapa: columnas, plegados, nodos, aristas y
 * marcos, con el tamaño del lienzo y el conteo.
 */
data class Mapa(
    val columnas: List<MapaColumna>,
    val plegados: List<MapaPlegado>,
    val nodos: List<MapaNodo>,
    val aristas: List<MapaArista>,
    val marcos: List<MapaMarco>,
    /** Tamaño del lienzo. */
    val ancho: Int,
    val alto: Int,
    val conteo: MapaConteo,
    /** Id del bloque inicial; null si no hay. */
    val inicial: String? = null,
    /** 0 si no se mandó. */
    val ahora: Long = 0,
    /** 64 si no se mandó. */
    val cabeza: Int = 64,
)
