package app.dorberex.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonElement

/** Espera el resultado de [deferred] dentro del ámbito de la llamada. */
internal class AwaitCallResult(
    private val deferred: Deferred<JsonElement>,
) : suspend (CoroutineScope) -> JsonElement {
    override suspend fun invoke(scope: CoroutineScope): JsonElement = deferred.await()
}
