package app.dorberex.protocol

/**
 * La respuesta del asistente de ayuda: el texto, sus fuentes y el id opcional
 * de la consulta.
 */
data class HelpAnswer(
    val respuesta: String,
    val fuentes: List<HelpSource>,
    val consultaId: String?,
)
