package app.dorberex.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonElement

/** Espera el resultado de [d] dentro del ámbito de la llamada. */
internal class AwaitCallResult(
    private val d: Deferred<JsonElement>,
) : suspend (CoroutineScope) -> JsonElement {
    override suspend fun invoke(p1: CoroutineScope): JsonElement = d.await()
}
