// Reemplaza a un agente de Dorberex en un servidor de la persona: el lado que responde del handshake
// Noise IK (con el IKHandshake de la librería) y el JSON-RPC de auth.* que conduce SeFlow. Corre dentro
// del hub de prueba, que le pasa las tramas de cada canal y le dice qué dispositivo lo abrió.
package app.dorberex.protocol.stubs

import app.dorberex.protocol.IKHandshake
import app.dorberex.protocol.KeyPair
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.Transport
import app.dorberex.protocol.Crypto
import app.dorberex.protocol.b64u
import app.dorberex.protocol.text
import app.dorberex.protocol.unb64u
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/** Ajustes del agente (stubs/agente.properties): su agentId y su clave estática X25519. */
class Ajustes(val agentId: String, val noise: KeyPair) {
    companion object {
        fun leer(f: File = File("stubs/agente.properties")): Ajustes {
            val p = Properties().apply { f.reader().use { load(it) } }
            return Ajustes(p.getProperty("agentId"), KeyPair.fromPrivate(unb64u(p.getProperty("noiseKey"))))
        }
    }
}

class AgenteDePrueba(
    private val ajustes: Ajustes,
    /** Manda una trama al dispositivo del canal. */
    private val enviar: suspend (canal: String, datos: ByteArray) -> Unit,
    /** Avisa al hub que el agente cerró el canal. */
    private val cerrado: suspend (canal: String) -> Unit,
) {
    val id get() = ajustes.agentId

    private class Sesion(val deviceId: String) {
        var t: Transport? = null
        val partes = ByteArrayOutputStream()
        var reto: Pair<String, String>? = null   // kind y challenge del último auth.begin
    }
    private val sesiones = ConcurrentHashMap<String, Sesion>()
    private val llaves = ConcurrentHashMap<String, String>()   // deviceId → pública SE registrada
    private val elevado = ConcurrentHashMap<String, Long>()    // deviceId → elevatedUntil

    /** El hub abrió [canal] para [deviceId]. */
    fun abierto(canal: String, deviceId: String) { sesiones[canal] = Sesion(deviceId) }

    /** El canal ya no está (lo cerró el dispositivo o se fue del hub). */
    fun olvidar(canal: String) { sesiones.remove(canal) }

    /** El agente cierra [canal]; el hub se lo dice al dispositivo. */
    suspend fun cerrar(canal: String) { if (sesiones.remove(canal) != null) cerrado(canal) }

    /** Una trama del dispositivo: la primera es el mensaje 1 del handshake, las demás pedidos cifrados. */
    suspend fun recibir(canal: String, datos: ByteArray) {
        val s = sesiones[canal] ?: return
        try {
            val t = s.t
            if (t == null) {
                val hs = IKHandshake(false, "paneo/1".encodeToByteArray(), ajustes.noise)
                hs.readMessage1(datos)
                val info = buildJsonObject { put("v", 1); put("agentId", id) }
                val (m2, tr) = hs.writeMessage2(info.toString().encodeToByteArray())
                s.t = tr
                enviar(canal, m2)
                return
            }
            // Cada trama empieza con 1 si siguen más partes, como las escribe Channel.call.
            val pt = t.decrypt(datos)
            s.partes.write(pt, 1, pt.size - 1)
            if (pt[0] == 1.toByte()) return
            val pedido = Json.parseToJsonElement(s.partes.toString(Charsets.UTF_8)).jsonObject
            s.partes.reset()
            val respuesta = buildJsonObject {
                put("id", pedido["id"]!!)
                try {
                    put("result", metodo(s, pedido.text("method").orEmpty(), pedido["params"] as? JsonObject ?: JsonObject(emptyMap())))
                } catch (e: RpcException) {
                    put("error", e.message); put("code", e.code)
                }
            }.toString().encodeToByteArray()
            var off = 0
            do {
                val end = minOf(off + 60_000, respuesta.size)
                enviar(canal, t.encrypt(byteArrayOf(if (end < respuesta.size) 1 else 0) + respuesta.copyOfRange(off, end)))
                off = end
            } while (off < respuesta.size)
        } catch (e: Exception) {
            println("[agente] canal $canal: ${e.message}")
            cerrar(canal)
        }
    }

    private fun metodo(s: Sesion, method: String, params: JsonObject): JsonObject = when (method) {
        "auth.status" -> buildJsonObject {
            putJsonArray("types") { add("se") }
            llaves[s.deviceId]?.let { put("keyType", "se"); put("sePublicKey", it) }
            elevado[s.deviceId]?.let { put("elevatedUntil", it) }
        }
        "auth.begin" -> {
            val kind = params.text("kind").orEmpty()
            if (kind == "assert" && !llaves.containsKey(s.deviceId)) throw RpcException("este dispositivo no tiene llave registrada", "needs-registration")
            val reto = b64u(Crypto.randomBytes(32))
            s.reto = kind to reto
            buildJsonObject {
                put("type", "se"); put("kind", kind); put("agentId", id); put("deviceId", s.deviceId); put("challenge", reto)
            }
        }
        "auth.register", "auth.assert" -> {
            val kind = method.removePrefix("auth.")
            val reto = s.reto?.takeIf { it.first == kind }?.second ?: throw RpcException("falta auth.begin", "no-challenge")
            s.reto = null
            val pub = if (kind == "register") params.text("publicKey") else llaves[s.deviceId]
            // El mensaje que firma SeFlow; con target lleva el sufijo.
            val msg = "dorberex-se|$kind|$id|${s.deviceId}|$reto" + (params.text("target")?.let { "|$it" } ?: "")
            if (!verificaSe(pub, msg, params.text("signature"))) throw RpcException("firma inválida", "bad-signature")
            if (kind == "register") llaves[s.deviceId] = pub!!
            val hasta = System.currentTimeMillis() + 600_000
            elevado[s.deviceId] = hasta
            buildJsonObject { put("elevatedUntil", hasta) }
        }
        else -> throw RpcException("método desconocido: $method")
    }
}
