// Ejemplo: lo que hace la app, contra el hub de prueba de stubs/ (arrancalo antes; ver README).
package app.dorberex.protocol.example

import app.dorberex.protocol.DeviceClient
import app.dorberex.protocol.DeviceKeys
import app.dorberex.protocol.Ed25519Jvm
import app.dorberex.protocol.EncargoPrefsClient
import app.dorberex.protocol.HelpChat
import app.dorberex.protocol.HelpClient
import app.dorberex.protocol.Hub
import app.dorberex.protocol.HubApi
import app.dorberex.protocol.KeyPair
import app.dorberex.protocol.Reportes
import app.dorberex.protocol.ReportesClient
import app.dorberex.protocol.SeFlow
import app.dorberex.protocol.SeTarget
import app.dorberex.protocol.stubs.Ajustes
import app.dorberex.protocol.stubs.SeBridgeDePrueba
import app.dorberex.protocol.stubs.SeKeysDePrueba
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs each client flow once against a test hub: registers a device with fresh keys, opens a
 * channel to the agent read from settings, unlocks through that channel, sends a push token, asks
 * the help chat, files and lists reports, and saves then reads preferences. One HttpClient and one
 * key set are shared by every client. Hub.allowed is set before anything connects, and the channel
 * must stay open until the unlock finishes, because the unlock sends its calls through it.
 */
fun main(args: Array<String>) = runBlocking {
    // With no argument the local test hub address is used.
    val url = args.firstOrNull() ?: "http://127.0.0.1:8790"
    Hub.allowed = url   // la librería solo habla con este hub
    val http = HttpClient { install(WebSockets); install(HttpTimeout) }
    // The Ed25519 public key is derived from a random 32-byte seed, while KeyPair.generate() makes
    // a separate pair, so every run has a new identity.
    val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val keys = DeviceKeys(seed, Ed25519Jvm.publicOf(seed), KeyPair.generate())
    val agente = Ajustes.leer()

    val client = DeviceClient.connect(http, url, keys, this, app = "ejemplo", version = "1.0")
    println("Conectado al hub: deviceId ${client.deviceId}")

    val ch = client.open(agente.agentId, agente.noise.publicKey)
    println("Canal ${ch.id} con ${ch.agentInfo}")
    println("auth.status: ${ch.call("auth.status")}")

    val se = SeFlow(SeBridgeDePrueba(), SeKeysDePrueba(), client.deviceId)
    // The SeTarget lambda forwards each method and its params to ch.call, so the unlock runs over
    // the open channel.
    println("Desbloqueo: ${se.unlock(listOf(SeTarget(agente.agentId, "Servidor demo", { m, p -> ch.call(m, p) })))}")

    client.pushToken("fcm", "token-del-ejemplo", null)
    println("Token de push enviado")

    val chat = HelpChat(HelpClient(http, keys), mutableListOf())
    // send returns an error or null, and the reply is read back from the list passed in as conv.
    val error = chat.send("¿Cómo invito a alguien a mi equipo?")
    val r = chat.conv.last()
    println("Ayuda: ${error ?: r.texto} (fuente: ${r.fuentes.joinToString { it.label }})")

    val reportes = ReportesClient(http, keys)
    val creado = reportes.crear(buildJsonObject {
        put("tipo", "error")
        put("texto", "La lista de servidores no se actualiza.")
        // Each context value is wrapped in a JsonPrimitive to form a JSON object.
        put("contexto", JsonObject(Reportes.contexto("ejemplo", "1.0").mapValues { JsonPrimitive(it.value) }))
    })
    println(Reportes.enviado(creado.ref))
    val mios = reportes.mios()
    println("${Reportes.MIS_REPORTES} (${mios.total}): " + mios.reportes.joinToString { "${it.ref} ${it.titulo} · ${Reportes.estado(it.estado)}" })

    val prefs = EncargoPrefsClient(HubApi(http, keys))
    println("Prefs guardadas: ${prefs.guardar("  Respondé en castellano.  ")}")
    println("Prefs leídas: ${prefs.ver()}")

    // Teardown runs in reverse order: channel, then client, then the shared HttpClient.
    ch.close()
    client.close()
    http.close()
}
