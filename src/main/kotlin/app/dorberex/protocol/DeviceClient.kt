package app.dorberex.protocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Cliente del hub para un dispositivo: multiplexa varios canales Noise sobre
 * un único WebSocket. Los mensajes de control van en frames de texto (JSON)
 * y los datos de cada canal en frames binarios con el id del canal delante.
 */
class DeviceClient private constructor(
    private val ws: DefaultClientWebSocketSession,
    private val keys: DeviceKeys,
    val deviceId: String,
    private val scope: CoroutineScope,
    private val requestMs: Long,
) {
    private val channels = mutableMapOf<String, Channel>()
    private val pending = mutableMapOf<Int, CompletableDeferred<JsonObject>>()
    private val lock = Mutex()
    private var ref = 0
    // Serializa los envíos al WS: varios canales pueden enviar en paralelo.
    private val sendLock = Mutex()
    @Volatile private var lost = false

    /** Código de cierre del WS; 1006 si no hubo cierre ordenado. */
    var closeCode = 1006
        private set

    /** false en cuanto se ha dado el hub por perdido. */
    val connected: Boolean
        get() = !lost

    /**
     * Se avisa una sola vez, con el motivo, cuando se pierde el hub.
     * No se avisa tras close().
     */
    var onDisconnect: ((String) -> Unit)? = null

    private val reader: Job = scope.launch { readLoop() }

    suspend fun open(
        agentId: String,
        agentNoisePublic: ByteArray,
        pairing: Pairing? = null,   // solo en el emparejamiento
        origin: String = "https://origin.example",
        name: String = "Terminal",
    ): Channel {
        val msg = mutableMapOf<String, JsonElement>(
            "type" to JsonPrimitive("open"),
            "agentId" to JsonPrimitive(agentId),
        )
        if (pairing != null) msg["ticket"] = JsonPrimitive(pairing.ticket)

        val opened = request(JsonObject(msg))
        val channelId = opened["channel"]!!.jsonPrimitive.content
        val channel = Channel(this, channelId, unb64u(channelId))
        try {
            lock.withLock { channels[channelId] = channel }

            channel.handshake(
                keys, agentNoisePublic,
                buildJsonObject {
                    put("v", 1)
                    put("signPublic", b64u(keys.signPublic))
                    put("origin", origin)
                    if (pairing != null) {
                        put("pairingSecret", b64u(pairing.secret))
                        put("name", name)
                    }
                },
            )
        } catch (e: Throwable) {
            // Si el registro o el handshake fallan, se limpia el canal sin
            // dejarse cancelar y se relanza el error.
            withContext(NonCancellable, CloseChannel(channel))
            throw e
        }
        return channel
    }

    /**
     * Plano de control: envía el token de push de este dispositivo, o lo
     * apaga si falta la plataforma o el token.
     */
    suspend fun pushToken(platform: String?, token: String?, env: String?) {
        val msg = if (platform != null && token != null)
            PushNativo.tokenMsg(platform, token, env)
        else
            PushNativo.apagarMsg()
        sendText(msg.toString())
    }

    suspend fun close() {
        // onDisconnect = null: un cierre pedido por nosotros no se avisa.
        onDisconnect = null
        reader.cancel()
        lost("cerrado", code = 1000)
        closeWs()
    }

    /**
     * Da el hub por perdido sin esperar a su cierre (p. ej. cuando no
     * responde), con el código 4000, y cierra el WS.
     */
    suspend fun drop(reason: String = "sin respuesta del hub") {
        reader.cancel()
        lost(reason, code = 4000)
        closeWs()
    }

    private suspend fun readLoop() {
        var reason = "se cortó la conexión con el hub"
        try {
            for (frame in ws.incoming) {
                when (frame) {
                    is Frame.Text -> onControl(
                        json.parseToJsonElement(frame.readText()).jsonObject
                    )
                    is Frame.Binary -> {
                        // Los 16 primeros bytes son el id del canal.
                        val buf = frame.readBytes()
                        if (buf.size < 16) continue
                        val id = b64u(buf.copyOfRange(0, 16))
                        val channel = lock.withLock { channels[id] }
                        channel?.receive(buf.copyOfRange(16, buf.size))
                    }
                    else -> {}
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            reason = e.message ?: reason
        }

        // Código de cierre enviado por el servidor; si no llega en 500 ms,
        // 1006 (cierre anormal).
        val cerrado = withTimeoutOrNull(500) { runCatching { ws.closeReason.await() }.getOrNull() }
        lost(reason, code = cerrado?.code?.toInt() ?: 1006)
    }

    /**
     * Da el hub por perdido una sola vez: cierra los canales, hace fallar
     * las peticiones en curso y avisa a onDisconnect.
     */
    private suspend fun lost(reason: String, code: Int) {
        val yaPerdido = lock.withLock {
            if (lost) true else { lost = true; false }
        }
        if (yaPerdido) return

        closeCode = code
        // 1001 «going away»: reinicio previsto del hub.
        if (code == 1001) restartPlanned = true
        // 1012 «service restart»: reinicio previsto del hub.
        if (code == 1012) restartPlanned = true
        // En un reinicio previsto el motivo lo indica.
        val motivo = if (restartPlanned) "el hub se reinicia" else reason
        val canales = lock.withLock {
            channels.values.toList().also { channels.clear() }
        }
        canales.forEach { it.closed(motivo) }
        val bloqueados = lock.withLock {
            pending.values.toList().also { pending.clear() }
        }
        bloqueados.forEach { it.completeExceptionally(RpcException(motivo)) }
        onDisconnect?.invoke(motivo)
    }

    /** true si el corte se debe a un reinicio anunciado o previsto del hub. */
    var restartPlanned = false
        private set

    /** Mensajes JSON entrantes: respuestas RPC y cierres. */
    private suspend fun onControl(msg: JsonObject) {
        val type = msg["type"]?.jsonPrimitive?.content

        // Reinicio anunciado: si a los 2 s la conexión sigue viva, se da por
        // perdida con el código 1012 y se cierra el WS.
        if (type == "restarting") {
            restartPlanned = true
            scope.launch {
                delay(Reconnect.RESTART_CLOSE_MS)
                // Ya se dio por perdida: nada que hacer.
                if (lost) return@launch
                reader.cancel()
                lost("el hub se reinicia (sin cierre)", code = 1012)
                closeWs()
            }
            return
        }

        val ref = msg["ref"]?.jsonPrimitive?.intOrNull

        if (ref != null) {
            val p = lock.withLock { pending.remove(ref) }
            if (p != null) {
                if (type == "error") p.completeExceptionally(RpcException(
                    msg["error"]?.jsonPrimitive?.content ?: "error del hub"
                ))
                else p.complete(msg)
                return
            }
            // Respuesta a un `open` que ya nadie espera: se cierra el canal
            // recién abierto.
            if (type != "opened") return
            val id = msg["channel"]?.jsonPrimitive?.contentOrNull ?: return
            runCatching {
                sendText(buildJsonObject {
                    put("type", "close")
                    put("channel", id)
                }.toString())
            }
            return
        }
        if (type == "closed") {
            val id = msg["channel"]?.jsonPrimitive?.content ?: return
            val channel = lock.withLock { channels.remove(id) } ?: return
            channel.closed("el agente cerró el canal")
        }
    }

    /** RPC sobre control con ref + timeout. */
    private suspend fun request(body: JsonObject): JsonObject {
        val d = CompletableDeferred<JsonObject>()
        val r = lock.withLock {
            val r = ++ref
            pending[r] = d
            r
        }
        try {
            val msg = JsonObject(body + ("ref" to JsonPrimitive(r)))
            sendText(msg.toString())
            return withTimeoutOrNull(requestMs, AwaitHubReply(d))
                ?: throw RpcException("el hub no contestó a tiempo", "timeout")
        } finally {
            // NonCancellable: el ref se quita de pending también cuando la
            // corrutina se ha cancelado.
            withContext(NonCancellable) { lock.withLock { pending.remove(r) } }
        }
    }

    internal suspend fun sendText(text: String) = sendLock.withLock { ws.send(Frame.Text(text)) }

    internal suspend fun sendBinary(bytes: ByteArray) = sendLock.withLock { ws.send(Frame.Binary(true, bytes)) }

    /** Quita un canal del registro del cliente. */
    internal suspend fun forget(id: String) {
        lock.withLock { channels.remove(id) }
    }

    /** Cierre del WS, acotado a 1 s. */
    private suspend fun closeWs() {
        withTimeoutOrNull(1_000) { runCatching { ws.close() } }
    }

    companion object {
        suspend fun connect(
            http: HttpClient,
            hubUrl: String,
            keys: DeviceKeys,
            scope: CoroutineScope,
            app: String? = null,        // null: no se envía el saludo `hello`
            version: String? = null,
            /** Límite de cada petición RPC, en ms. */
            requestMs: Long = 20_000,
        ): DeviceClient {
            val base = Hub.check(hubUrl).replace(Regex("^http"), "ws")
            val url = "$base/hub/device"
            // Conectar y obtener el deviceId, cada paso con 15 s de límite.
            val ws = withTimeout(15_000, OpenHubSocket(http, url))
            val deviceId = withTimeout(15_000, AuthDevice(ws, keys))
            if (app != null) {
                ws.send(Frame.Text(
                    buildJsonObject {
                        put("type", "hello")
                        put("v", 1)
                        put("app", app)
                        put("version", version)
                    }.toString()
                ))
            }
            return DeviceClient(ws, keys, deviceId, scope, requestMs)
        }
    }
}
