/*
 * Immutable record of nine fields; only `commit`, `persona` and `rama` may be null.
 */
package app.dorberex.protocol

data class RepartirNueva(
    val agente: String,
    val arranque: String,
    val carpeta: String,
    val commit: String?,
    val nueva: Boolean,
    val persona: String?,
    val rama: String?,
    val remoto: String,
    val sessionId: String,
)
