package app.dorberex.protocol

/** El acuse de un reporte al empleador. [enmascarado]: el servidor sustituyó el rastro
 *  del dueño; el reporte SÍ se guardó. */
data class ReporteCreado(
    val id: String,
    val ref: String,
    val enmascarado: Boolean,
    val anonimo: Boolean,
)
