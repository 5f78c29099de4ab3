/*
 * Runs SeFlow.unlock against fake servers and a fake Secure Enclave bridge, and checks that each
 * server id gets its own SeOutcome. Each server's RPC is a lambda from method and params to a JSON
 * reply. The Puente bridge throws queued exceptions from sign before signing normally. The cases
 * are: a server that does not know auth.status, one that never answers, one reporting another
 * public key, no enclave, a user cancel, and an invalid key that is replaced and retried once.
 */
package app.dorberex.protocol

import app.dorberex.protocol.stubs.SeBridgeDePrueba
import app.dorberex.protocol.stubs.SeKeysDePrueba
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Las reglas de SeFlow por servidor: cada uno con su resultado, nunca todo o nada. */
class SeFlowTest {
    /** Un servidor que contesta como el agente; [status] es su auth.status. */
    private fun servidor(id: String, status: JsonObject = buildJsonObject { putJsonArray("types") { add(JsonPrimitive("se")) } }) =
        SeTarget(id, "srv $id", { m: String, p: JsonObject ->
            when (m) {
                "auth.status" -> status
                "auth.begin" -> buildJsonObject {
                    // The reply echoes the requested kind and uses the server id in the challenge,
                    // so each server's challenge differs; a begin without a string kind throws
                    // here.
                    put("type", "se"); put("kind", (p["kind"] as JsonPrimitive).content)
                    put("agentId", id); put("deviceId", "d1"); put("challenge", "c-$id")
                }
                else -> buildJsonObject { put("elevatedUntil", 42L) }
            } as JsonElement
        })

    /**
     * Delegates everything to a SeBridgeDePrueba except sign, which pops the next queued exception
     * and throws it. When the queue is empty, or its head is null, sign goes to its own bridge
     * instance.
     */
    private class Puente(val firmas: MutableList<Exception?>) : SeBridge by SeBridgeDePrueba() {
        // The delegate created by `by` has no name in the class, so a second instance is kept to
        // forward sign to.
        private val real = SeBridgeDePrueba()
        override suspend fun sign(blob: String, messages: List<ByteArray>, reason: String): List<String> {
            firmas.removeFirstOrNull()?.let { throw it }
            return real.sign(blob, messages, reason)
        }
    }

    @Test fun `cada servidor con su resultado`() = runBlocking {
        // timeoutMs bounds the wait on the silent server, which suspends until cancelled, before
        // it becomes a timeout failure.
        val flow = SeFlow(SeBridgeDePrueba(), SeKeysDePrueba(), "d1", timeoutMs = 300)
        val out = flow.unlock(listOf(
            servidor("a"),
            SeTarget("viejo", "viejo", { _, _ -> throw RpcException("método desconocido: auth.status") }),
            SeTarget("mudo", "mudo", { _, _ -> awaitCancellation() }),
            servidor("otra", buildJsonObject {
                // Its status names an se key type with its own sePublicKey, and the expected
                // outcome is a Failed with code needs-uv, not Unlocked.
                putJsonArray("types") { add(JsonPrimitive("se")) }; put("keyType", "se"); put("sePublicKey", "otra")
            }),
        ))
        // 42 is the elevatedUntil returned by the fallback branch for the last call.
        assertEquals(SeOutcome.Unlocked(42, true), out["a"])
        assertEquals(SeOutcome.Unsupported, out["viejo"])
        assertEquals(SeOutcome.Failed("mudo no respondió a tiempo", "timeout"), out["mudo"])
        assertEquals("needs-uv", (out["otra"] as SeOutcome.Failed).code)
    }

    @Test fun `sin enclave, cancelado y llave inválida`() = runBlocking {
        // Only support() is overridden, and the expected outcome carries that same support value.
        val sin = object : SeBridge by SeBridgeDePrueba() { override fun support() = SeSupport.NoSecureEnclave }
        assertEquals(mapOf("a" to SeOutcome.Unavailable(SeSupport.NoSecureEnclave)),
            SeFlow(sin, SeKeysDePrueba(), "d1").unlock(listOf(servidor("a"))))
        val cancelado = Puente(mutableListOf(SeException("cancelado", canceled = true)))
        assertEquals(SeOutcome.Canceled, SeFlow(cancelado, SeKeysDePrueba(), "d1").unlock(listOf(servidor("a")))["a"])
        // Llave inválida: se borra, se crea otra y se reintenta una sola vez.
        val keys = SeKeysDePrueba()
        // The first sign throws invalidKey, and the second signs normally, so the single retry
        // ends Unlocked.
        val invalida = Puente(mutableListOf(SeException("inválida", invalidKey = true)))
        assertEquals(SeOutcome.Unlocked(42, true), SeFlow(invalida, keys, "d1").unlock(listOf(servidor("a")))["a"])
        // Both signs throw invalidKey. The outcome carries the second message and KEY_ERROR, so
        // there is no third attempt.
        val dosVeces = Puente(mutableListOf(SeException("x", invalidKey = true), SeException("y", invalidKey = true)))
        assertEquals(SeOutcome.Failed("y", SeFlow.KEY_ERROR), SeFlow(dosVeces, keys, "d1").unlock(listOf(servidor("a")))["a"])
        // The same keys store serves both flows, and a key is still stored after the failed retry.
        assertTrue(keys.load() != null)
    }
}
