/*
 * Immutable record; `ref` and `sessionId` required, other three fields nullable.
 */
package app.dorberex.protocol

data class RepartirNuevaHecha(
    val ref: String,
    val sessionId: String,
    val carpeta: String?,
    val checkout: String?,
    val start: String?,
)
