package app.dorberex.protocol

/** Resultado de un repartido al vuelo. */
sealed class QuickResult {
    data class Sent(val grant: EncargoGrant, val text: String) : QuickResult()
    /** Frenado antes de enviar, con [code] opcional. */
    data class Stopped(val message: String, val code: String? = null) : QuickResult()
    /**
     * Carries the same grant and text as Sent plus a message; Stopped has neither.
     */
    data class NotSent(
        val grant: EncargoGrant,
        val text: String,
        val message: String,
    ) : QuickResult()
}
