package app.dorberex.protocol

/** One copy of a server. */
data class ServerCopia(
    val carpeta: String,
    val createdAt: Long,
    val remoto: String?,
    val grantHash: String?,
    val enUso: Boolean,
)
