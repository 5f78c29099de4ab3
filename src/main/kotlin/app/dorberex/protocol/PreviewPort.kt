package app.dorberex.protocol

import kotlinx.serialization.Serializable

/**
 * Preview de puerto de una sesión: `port` obligatorio; `proc`, `since`,
 * `path`, `addr` opcionales y `web` marca si responde una app web.
 */
@Serializable
data class PreviewPort(
    val port: Int,
    val proc: String? = null,
    val since: String? = null,
    val path: String? = null,
    val addr: String? = null,
    val web: Boolean = false,
)
