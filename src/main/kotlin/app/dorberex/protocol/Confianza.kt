package app.dorberex.protocol

/**
 * La confianza que rige sobre una carpeta. [paso] es el "confiar" persistido, lo que
 * se puede poner o quitar. [confiada] es el resultado vivo (null si no se conoce).
 */
data class Confianza(
    val agente: String,
    val carpeta: String,
    val paso: Boolean,
    val confiada: Boolean?,
)
