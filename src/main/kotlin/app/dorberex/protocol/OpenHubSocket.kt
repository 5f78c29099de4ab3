package app.dorberex.protocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import kotlinx.coroutines.CoroutineScope

internal class OpenHubSocket(
    private val http: HttpClient,
    private val url: String,
) : suspend (CoroutineScope) -> DefaultClientWebSocketSession {
    /**
     * Each call opens a new WebSocket session on [http]; the caller owns closing it.
     */
    override suspend fun invoke(scope: CoroutineScope): DefaultClientWebSocketSession =
        http.webSocketSession(url)
}
