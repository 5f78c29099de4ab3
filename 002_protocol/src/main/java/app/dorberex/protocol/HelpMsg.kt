package app.dorberex.protocol

/** Un mensaje del chat de ayuda. */
data class HelpMsg(
    val id: Int,
    val rol: String,                       // "usuario" para los mensajes del usuario
    val texto: String = "",
    val fuentes: List<HelpSource> = emptyList(),
    val consultaId: String? = null,
    val pending: Boolean = false,
    val util: Boolean? = null,
    val rated: Boolean = false,
    val rateError: String? = null,
) {
    val user get() = rol == "usuario"
}
