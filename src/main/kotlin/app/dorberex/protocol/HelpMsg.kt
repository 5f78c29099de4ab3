package app.dorberex.protocol

/** Un mensaje del chat de ayuda. */
data class HelpMsg(
    val id: Int,
    val rol: String,                       // "usuario" para los mensajes del usuario
    val texto: String = "",
    val fuentes: List<HelpSource> = emptyList(),
    val consultaId: String? = null,
    val pendiente: Boolean = false,
    val util: Boolean? = null,
    val valorado: Boolean = false,
    val error: String? = null,
) {
    /**
     * Only the exact role "usuario" counts as user. HelpChat builds assistant messages with
     * "asistente".
     */
    val user get() = rol == "usuario"
}
