package app.dorberex.protocol

import kotlinx.coroutines.CoroutineScope

/** Cierra el canal recogiendo cualquier fallo en el Result. */
internal class CloseChannel(
    private val ch: Channel,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = scope.runCatching { ch.close() }
}
