package app.dorberex.protocol

/** Una línea de texto mostrada en un nodo del mapa. */
data class MapaLinea(val fuente: String, val estado: String, val texto: String, val tono: String, val veredicto: String?)
