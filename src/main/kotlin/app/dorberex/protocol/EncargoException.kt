package app.dorberex.protocol

/** Un rechazo de un encargo, con `code` opcional. */
class EncargoException(
    message: String,
    val code: String? = null,
    /** Servidor al que apunta el error. */
    val server: String? = null,
    /** Servidores involucrados en el intento. */
    val servers: List<String> = emptyList(),
) : Exception(message)
