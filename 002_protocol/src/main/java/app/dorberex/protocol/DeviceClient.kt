package app.dorberex.protocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Cliente del hub para el lado del celular. Abre `/hub/device` y multiplexa canales sobre esa conexión.
 */
class DeviceClient private constructor(
    private val ws: DefaultClientWebSocketSession,
    private val keys: DeviceKeys,
    val deviceId: String,
    scope: CoroutineScope,
) {
    private val channels = LinkedHashMap<String, Channel>()
    private val pending = LinkedHashMap<Int, CompletableDeferred<JsonObject>>()
    private val lock = Mutex()
    private var ref = 0
    private val sendLock = Mutex() // las escrituras al WebSocket se serializan

    private val reader: Job = scope.launch { readLoop() }

    /** Se llama con el motivo cuando se cierra la conexión con el hub. */
    var onDisconnect: ((String) -> Unit)? = null

    private suspend fun readLoop() {
        var reason = "se cortó la conexión con el hub"
        try {
            for (f in ws.incoming) {
                when (f) {
                    is Frame.Text -> onControl(json.parseToJsonElement(f.readText()).jsonObject)
                    is Frame.Binary -> {
                        val buf = f.readBytes()
                        // Los primeros 16 bytes son el id del canal.
                        if (buf.size < 16) continue
                        val id = b64u(buf.copyOfRange(0, 16))
                        lock.withLock { channels[id] }?.receive(buf.copyOfRange(16, buf.size))
                    }
                    else -> {}
                }
            }
        } catch (e: Exception) {
            reason = e.message ?: reason
        }
        // Cerró el transporte: cerramos todos los canales y rechazamos los RPC pendientes.
        lock.withLock { channels.values.toList().also { channels.clear() } }.forEach { it.closed(reason) }
        lock.withLock { pending.values.toList().also { pending.clear() } }
            .forEach { it.completeExceptionally(RpcException(reason)) }
        onDisconnect?.invoke(reason)
    }

    private suspend fun onControl(msg: JsonObject) {
        val ref = msg["ref"]?.jsonPrimitive?.intOrNull
        if (ref != null) {
            val d = lock.withLock { pending.remove(ref) } ?: return
            if (msg["type"]?.jsonPrimitive?.content == "error") {
                d.completeExceptionally(RpcException(msg["error"]?.jsonPrimitive?.content ?: "error del hub"))
            } else d.complete(msg)
            return
        }
        if (msg["type"]?.jsonPrimitive?.content == "closed") {
            val id = msg["channel"]?.jsonPrimitive?.content ?: return
            val ch = lock.withLock { channels.remove(id) } ?: return
            ch.closed("el agente cerró el canal")
        }
    }

    private suspend fun request(build: JsonObject): JsonObject {
        val d = CompletableDeferred<JsonObject>()
        val r = lock.withLock { ref += 1; pending[ref] = d; ref }
        sendText(JsonObject(build + ("ref" to JsonPrimitive(r))).toString())
        return withTimeout(20_000, DeviceClientRequestClosure2(d))
    }

    internal suspend fun sendText(text: String) = sendLock.withLock { ws.send(Frame.Text(text)) }
    internal suspend fun sendBinary(bytes: ByteArray) = sendLock.withLock { ws.send(Frame.Binary(true, bytes)) }

    internal suspend fun forget(id: String) { lock.withLock { channels.remove(id) } }

    /**
     * Abre un canal hacia el agente y hace el handshake. Con [pairing] se mandan además el ticket,
     * el secreto y el [name].
     */
    suspend fun open(
        agentId: String,
        agentNoisePublic: ByteArray,
        pairing: Pairing? = null,
        origin: String = "https://app.example",
        name: String = "Dorberex",
    ): Channel {
        val opened = request(buildJsonObject {
            put("type", "open")
            put("agentId", agentId)
            if (pairing != null) put("ticket", pairing.ticket)
        })
        val id = opened["channel"]!!.jsonPrimitive.content
        val ch = Channel(this, id, unb64u(id))
        lock.withLock { channels[id] = ch }
        try {
            val hsPayload = buildJsonObject {
                put("v", 1)
                put("signPublic", b64u(keys.signPublic))
                put("origin", origin)
                if (pairing != null) {
                    put("pairingSecret", b64u(pairing.secret))
                    put("name", name)
                }
            }
            ch.handshake(keys, agentNoisePublic, hsPayload)
        } catch (e: Exception) {
            ch.close()
            throw e
        }
        return ch
    }

    suspend fun close() {
        reader.cancel()
        ws.close()
    }

    companion object {
        /** Conecta al hub y obtiene el id del dispositivo. */
        suspend fun connect(
            http: HttpClient,
            hubUrl: String,
            keys: DeviceKeys,
            scope: CoroutineScope,
            app: String? = null,
            version: String? = null,
        ): DeviceClient {
            val base = Hub.check(hubUrl).replace(Regex("^http"), "ws")
            val ws = http.webSocketSession("$base/hub/device")
            val deviceId = withTimeout(15_000, DeviceClientCompanionConnectDeviceIdClosure(ws, keys))
            if (app != null) {
                // Si se indica la app, se le informa al hub junto con su versión.
                ws.send(Frame.Text(buildJsonObject {
                    put("type", "hello"); put("v", 1); put("app", app); put("version", version)
                }.toString()))
            }
            return DeviceClient(ws, keys, deviceId, scope)
        }
    }
}
