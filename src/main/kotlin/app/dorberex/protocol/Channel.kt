/*
 * Runs one encrypted request/response channel over a shared device connection. handshake sends the
 * first IK message and waits for the peer's reply, which receive routes into first while no
 * transport exists. After that, receive decrypts frames, reassembles fragments and dispatches each
 * message either as an event or as the reply to a pending call, matched by id. call registers a
 * deferred under a fresh id, sends the JSON request in flagged chunks and awaits the reply, so
 * handshake must finish before call can succeed.
 */
package app.dorberex.protocol

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Canal E2E multiplexado sobre el túnel. */
class Channel internal constructor(
    private val client: DeviceClient,
    val id: String,
    private val prefix: ByteArray   // prefijo antepuesto a cada trama binaria del canal
) {
    private var transport: Transport? = null
    /**
     * Holds the raw handshake reply, completed by receive only while transport is still null.
     */
    private val first = CompletableDeferred<ByteArray>()
    private val calls = mutableMapOf<Int, CompletableDeferred<JsonElement>>()
    private val lock = Mutex()
    private val sendLock = Mutex()
    private var nextId = 0
    /**
     * Plaintext fragments of the message in progress, each stored without its leading flag byte.
     */
    private var parts = mutableListOf<ByteArray>()
    var isClosed = false; private set
    private var closedReason = ""

    var agentInfo: JsonObject = JsonObject(emptyMap()); private set
    var onEvent: ((String, JsonElement) -> Unit)? = null
    var onClose: ((String) -> Unit)? = null

    private suspend fun send(bytes: ByteArray) = client.sendBinary(prefix + bytes)

    internal suspend fun handshake(keys: DeviceKeys, agentNoisePublic: ByteArray, payload: JsonObject) {
        val hs = IKHandshake(true, "paneo/1".encodeToByteArray(), keys.noise,
            rs = agentNoisePublic)
        send(hs.writeMessage1(payload.toString().encodeToByteArray()))
        // The reply wait is limited to 20 seconds; if it times out, withTimeout throws and
        // transport stays null.
        val (p2, tr) = hs.readMessage2(withTimeout(20_000) { first.await() })
        transport = tr
        agentInfo = json.parseToJsonElement(p2.decodeToString()).jsonObject
    }

    internal suspend fun receive(bytes: ByteArray) {
        val tr = transport
        if (tr == null) { first.complete(bytes); return }
        val msg: JsonObject
        try {
            val pt = tr.decrypt(bytes)
            parts.add(pt.copyOfRange(1, pt.size))
            // A flag byte of 1 means more fragments follow, so the message is held back; once more
            // than 256 fragments are buffered, the exception is caught below and closes the
            // channel.
            if (pt[0] == 1.toByte()) { if (parts.size > 256) throw NoiseException("mensaje demasiado grande"); return }
            val whole = concat(*parts.toTypedArray())
            parts = mutableListOf()
            msg = json.parseToJsonElement(whole.decodeToString()).jsonObject
        } catch (e: Exception) {
            // Any decrypt, size or JSON failure closes the whole channel instead of dropping a
            // single frame.
            close(e.message ?: "mensaje inválido"); return
        }
        // Messages without an integer id are events, and events without a string name are ignored.
        val id = msg["id"]?.jsonPrimitive?.intOrNull
        if (id == null) {
            msg["event"]?.jsonPrimitive?.contentOrNull?.let { onEvent?.invoke(it, msg["data"] ?: JsonNull) }
            return
        }
        // A reply whose id is not pending, such as one already answered, is dropped because remove
        // returns null.
        val deferred = lock.withLock { calls.remove(id) } ?: return
        val err = msg["error"]
        // A non-null error field fails the call with its text and optional code.
        if (err != null && err !is JsonNull)
            deferred.completeExceptionally(RpcException(err.jsonPrimitive.content,
                msg["code"]?.jsonPrimitive?.contentOrNull))
        else deferred.complete(msg["result"] ?: JsonNull)
    }

    internal suspend fun closed(reason: String) {
        // This guard lets the closing steps and onClose run at most once.
        if (isClosed) return
        isClosed = true; closedReason = reason
        if (!first.isCompleted) first.completeExceptionally(RpcException(reason))
        // Pending calls are copied and cleared under the lock, then failed outside it.
        val pending = lock.withLock { val v = calls.values.toList(); calls.clear(); v }
        for (d in pending) d.completeExceptionally(RpcException(reason))
        onClose?.invoke(reason)
    }

    suspend fun call(method: String, params: JsonObject = JsonObject(emptyMap()), timeoutMs: Long = 60_000): JsonElement {
        if (isClosed) throw RpcException(closedReason)
        val tr = transport ?: throw RpcException("canal sin establecer")
        val d = CompletableDeferred<JsonElement>()
        // Ids start at 1 and go up by one for each call.
        val id = lock.withLock { calls[++nextId] = d; nextId }
        val bytes = buildJsonObject {
            put("id", id); put("method", method); put("params", params)
        }.toString().encodeToByteArray()
        // sendLock keeps the chunks of concurrent calls from interleaving.
        sendLock.withLock {
            var off = 0
            do {
                // For example, a 130,000-byte request goes out as chunks of 60,000, 60,000 and
                // 10,000 bytes, flagged 1, 1 and 0.
                val end = minOf(off + 60_000, bytes.size)
                val part = ByteArray(1 + (end - off))
                part[0] = if (end < bytes.size) 1 else 0
                bytes.copyInto(part, 1, off, end)
                send(tr.encrypt(part)); off = end
            } while (off < bytes.size)
        }
        // On timeout this throws, but the entry stays in calls.
        return withTimeout(timeoutMs) { d.await() }
    }

    suspend fun close(reason: String = "canal cerrado") {
        // The close notice is best effort: a send failure is swallowed, and the channel is still
        // forgotten and closed locally.
        if (!isClosed) runCatching {
            client.sendText(buildJsonObject { put("type", "close"); put("channel", id) }.toString())
        }
        client.forget(id)
        closed(reason)
    }
}
