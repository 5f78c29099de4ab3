package app.dorberex.protocol

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Responde al desafío del servidor firmando el nonce con la clave del
 * dispositivo y devuelve el deviceId en cuanto llega el mensaje "ready".
 */
internal class AuthDevice(
    private val ws: DefaultClientWebSocketSession,
    private val keys: DeviceKeys,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        while (true) {
            val f = ws.incoming.receive()
            if (f !is Frame.Text) continue
            val msg = json.parseToJsonElement(f.readText()).jsonObject
            when (msg["type"]?.jsonPrimitive?.content) {
                "challenge" -> {
                    val nonce = msg["nonce"]!!.jsonPrimitive.content
                    val sig = Crypto.ed25519Sign(
                        keys.signSeed,
                        "paneo-device|$nonce".encodeToByteArray(),
                    )
                    ws.send(
                        Frame.Text(
                            buildJsonObject {
                                put("type", "auth")
                                put("signPublic", b64u(keys.signPublic))
                                put("sig", b64u(sig))
                            }.toString(),
                        ),
                    )
                }
                "ready" -> return msg["deviceId"]!!.jsonPrimitive.content
            }
        }
    }
}
