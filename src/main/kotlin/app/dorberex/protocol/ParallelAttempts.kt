package app.dorberex.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Los anillos en paralelo: cada uno recibe su reto y contesta por su cuenta. El que no responde a
 * tiempo queda como fallido.
 */
internal class ParallelAttempts(
    private val targets: List<SeTarget>,
    private val flow: SeFlow,
    private val step: suspend (SeTarget) -> Any?,
) : suspend (CoroutineScope) -> List<Pair<SeTarget, Any>> {
    override suspend fun invoke(scope: CoroutineScope): List<Pair<SeTarget, Any>> =
        targets.map { t ->
            scope.async {
                // A step that returns null is reported as a timeout, the same as one that runs
                // past timeoutMs.
                val outcome = try {
                    withTimeoutOrNull(flow.timeoutMs) { step(t) }
                        ?: SeOutcome.Failed("${t.name} no respondió a tiempo", SeFlow.TIMEOUT)
                } catch (e: Throwable) {
                    // A throwing step becomes its own outcome, so awaitAll yields a result for
                    // every target.
                    flow.failed(e)
                }
                // awaitAll keeps the order of [targets].
                t to outcome
            }
        }.awaitAll()
}
