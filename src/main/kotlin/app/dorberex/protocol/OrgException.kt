package app.dorberex.protocol

/** Error de la API del hub, con status HTTP y código opcional. */
class OrgException(
    message: String,
    val status: Int,
    val code: String? = null,
) : Exception(message)
