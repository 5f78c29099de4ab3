package app.dorberex.protocol

/** Cierra el intento de un aparato con la firma que le toca. */
internal class FinishAttempt(
    private val prepared: List<SeFlow.Prepared>,
    private val flow: SeFlow,
    private val key: SeKey,
    private val signed: Map<SeFlow.Prepared, String>,
) : suspend (SeTarget) -> SeOutcome {
    override suspend fun invoke(t: SeTarget): SeOutcome {
        // Matches by identity, not equals. Throws if t has no prepared entry, and getValue throws
        // if that entry was never signed.
        val p = prepared.first { it.t === t }
        return flow.finish(p, key, signed.getValue(p))
    }
}
