package app.dorberex.protocol

/** Arista de relación entre bloques (`de` → `a`).
 *  `puntos` (opcional): polilínea como pares de coordenadas; vacía
 *  si no se mandó. */
class MapaArista(
    val id: String,
    val tipo: String,
    val de: String,
    val a: String,
    val estado: String?,
    val texto: String?,
    val tono: String,
    val veredicto: String?,
    var puntos: List<Pair<Int, Int>> = emptyList(),
)
