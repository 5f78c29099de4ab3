package app.dorberex.protocol

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AwaitHubReply(
    private val reply: CompletableDeferred<JsonObject>,
) : suspend (CoroutineScope) -> JsonObject {
    override suspend fun invoke(scope: CoroutineScope): JsonObject = reply.await()
}
