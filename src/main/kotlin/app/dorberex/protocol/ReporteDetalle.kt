package app.dorberex.protocol

/** Detalle completo de un reporte: lo de la fila + el texto, el contexto y el hilo. */
data class ReporteDetalle(
    val fila: ReporteFila,
    val texto: String,
    val contexto: Map<String, String>,
    val hilo: List<HiloItem>,
)
