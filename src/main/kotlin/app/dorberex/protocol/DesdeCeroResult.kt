package app.dorberex.protocol

/**
 * Los frutos de UN "desde cero": lo firmado, el texto y el destino real.
 *
 * The fruits of ONE "desde cero": what was signed, the text and the real destination.
 */
data class DesdeCeroResult(
    /** El grant que se fue al agente. */
    val grant: EncargoGrant,
    val text: String,
    val ref: String,
    val sessionId: String,
    /** Carpeta destino. */
    val carpeta: String,
    /** Ancla directa; null = ancla por rama/commit. */
    val checkout: String?,
    /** ¿Lo va a traer el destinatario? */
    val receive: Boolean?,
    /** El arranque limpio. */
    val start: String? = null,
    /** Desde qué origen se lanzó (`null` = el usuario). */
    val origen: String? = null,
)
