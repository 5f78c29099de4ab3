/*
 * Runs the client end to end against a local stub hub and stub agent. It covers device sign-in, an
 * encrypted channel with RPC, push tokens, signed HTTP calls, the help chat, reports, task
 * preferences and the SeFlow unlock. Each test builds its clients from fresh random keys and runs
 * inside prueba, which bounds it at 20 seconds. The hub starts when the test instance is built and
 * Hub.allowed points at it. fin stops the hub and restores Hub.URL after each test, so with
 * JUnit's default per-test instances every test gets a fresh hub.
 */
package app.dorberex.protocol

import app.dorberex.protocol.stubs.Ajustes
import app.dorberex.protocol.stubs.HubDePrueba
import app.dorberex.protocol.stubs.SeBridgeDePrueba
import app.dorberex.protocol.stubs.SeKeysDePrueba
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Trabajos 1 a 8 contra el hub y el agente de prueba de stubs/, en 127.0.0.1 y un puerto libre. */
class HubJobsTest {
    /**
     * The hub is started as the instance is built; its url is the base that every client here
     * uses.
     */
    private val hub = HubDePrueba().iniciar()
    /**
     * Agent id and noise public key come from the stub settings; every channel is opened to this
     * agent.
     */
    private val agente = Ajustes.leer()
    private val http = HttpClient { install(WebSockets); install(HttpTimeout) }
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; fin cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Lets the clients accept the stub hub's url; it must be set before any client connects.
     */
    init { Hub.allowed = hub.url }

    @AfterEach fun fin() {
        // runCatching is needed because tests 2 and 5 have already stopped the hub.
        runBlocking { runCatching { hub.parar() } }
        scope.cancel(); http.close(); Hub.allowed = Hub.URL
    }

    /**
     * By default pub is derived from seed, so signatures verify; passing an unrelated pub makes
     * every signature fail.
     */
    private fun keys(seed: ByteArray = Crypto.randomBytes(32), pub: ByteArray = Ed25519Jvm.publicOf(seed)) =
        DeviceKeys(seed, pub, KeyPair.generate())

    private fun prueba(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000) { block() } }

    private suspend fun conectar() = DeviceClient.connect(http, hub.url, keys(), scope, app = "tests", version = "1")

    /**
     * Opens an encrypted channel to the stub agent; passing a Pairing adds an emparejamiento
     * ticket.
     */
    private suspend fun DeviceClient.canal(pairing: Pairing? = null) = open(agente.agentId, agente.noise.publicKey, pairing)

    /**
     * Polls every 10 ms with no limit of its own; only the timeout in prueba stops a condition
     * that never holds.
     */
    private suspend fun hasta(cond: () -> Boolean) { while (!cond()) delay(10) }

    @Test fun `1 el dispositivo entra con su firma y el saludo llega, una clave ajena no entra`() = prueba {
        val c = conectar()
        assertTrue(c.connected)
        // The hub records the greeting asynchronously, so the test waits until it shows the app
        // name.
        hasta { hub.dispositivos[c.deviceId]?.app == "tests" }
        // La pública no es la de la semilla: la firma no verifica y el hub cierra.
        assertThrows<Exception> { DeviceClient.connect(http, hub.url, keys(pub = Ed25519Jvm.publicOf(Crypto.randomBytes(32))), scope) }
        // The rejected device is not registered, so only the first one remains.
        assertEquals(1, hub.dispositivos.size)
    }

    @Test fun `2 canal E2E - RPC partido, errores, cierre del agente y reinicio del hub`() = prueba {
        val c = conectar()
        val ch = c.canal()
        assertEquals(agente.agentId, ch.agentInfo["agentId"]?.jsonPrimitive?.content)
        // Reads the first entry of types in the agent's auth.status reply.
        assertEquals("se", ch.call("auth.status").jsonObject["types"]!!.jsonArray[0].jsonPrimitive.content)
        // Más de 60 000 bytes de ida (el método) y de vuelta (el error que lo repite), enteros.
        val largo = "m".repeat(70_000)
        assertEquals("método desconocido: $largo", assertThrows<RpcException> { ch.call(largo) }.message)
        // Con ticket de emparejamiento; y un agente que el hub no conoce.
        val emparejado = c.canal(Pairing(hub.url, agente.agentId, agente.noise.publicKey, Crypto.randomBytes(32), "ticket"))
        assertTrue(emparejado.call("auth.status").jsonObject.containsKey("types"))
        assertEquals("agente desconocido: nadie",
            assertThrows<RpcException> { c.open("nadie", agente.noise.publicKey) }.message)
        // Una trama que no descifra cierra el canal con ese motivo.
        val roto = c.canal()
        // Forty zero bytes are injected as an incoming frame that cannot be decrypted, so the
        // channel closes and the next call fails with the noise reason.
        roto.receive(ByteArray(40))
        assertEquals("noise: no se pudo descifrar el mensaje", assertThrows<RpcException> { roto.call("auth.status") }.message)
        // El agente cierra el canal.
        val cerrado = CompletableDeferred<String>()
        // onClose must be set before the agent closes the channel, or the reason would be missed.
        ch.onClose = { cerrado.complete(it) }
        hub.agente.cerrar(ch.id)
        assertEquals("el agente cerró el canal", cerrado.await())
        // Calls on a channel the agent has closed fail.
        assertThrows<RpcException> { ch.call("auth.status") }
        // El hub se detiene: reinicio previsto, 1012, y los canales quedan cerrados.
        val corte = CompletableDeferred<String>()
        // Set before stopping the hub so the disconnect reason is captured.
        c.onDisconnect = { corte.complete(it) }
        hub.parar()
        assertEquals("el hub se reinicia", corte.await())
        // Close code 1012 marks the restart as planned, and the paired channel opened on this
        // connection ends closed.
        assertTrue(c.restartPlanned); assertEquals(1012, c.closeCode); assertTrue(emparejado.isClosed)
    }

    @Test fun `3 el token de push llega al hub y se apaga`() = prueba {
        val c = conectar()
        c.pushToken("apns", "tok-1", "sandbox")
        // The push token arrives asynchronously, so the test waits until the hub stores it.
        hasta { hub.tokens[c.deviceId] == "tok-1" }
        // Passing all nulls removes the token from the hub.
        c.pushToken(null, null, null)
        hasta { !hub.tokens.containsKey(c.deviceId) }
    }

    @Test fun `4 API firmada - respuesta y 401 con firma mala`() = prueba {
        // The stub's prefs endpoint reports max as 1000.
        assertEquals(1000, HubApi(http, keys()).post("/hub/prefs/ver", JsonObject(emptyMap()))["max"]?.jsonPrimitive?.content?.toInt())
        val mala = HubApi(http, keys(pub = Ed25519Jvm.publicOf(Crypto.randomBytes(32))))
        val e = assertThrows<OrgException> { mala.post("/hub/prefs/ver", JsonObject(emptyMap())) }
        // A bad signature surfaces as OrgException, carrying the HTTP status, the code and the
        // message.
        assertEquals(listOf<Any?>(401, "bad-signature", "firma inválida"), listOf(e.status, e.code, e.message))
    }

    @Test fun `5 asistente de ayuda - pregunta, fuente, valoración, sin hub, offline`() = prueba {
        val help = HelpClient(http, keys())
        assertTrue(help.enabled())
        val chat = HelpChat(help, mutableListOf())
        // send returns null on success and appends the answer to conv.
        assertNull(chat.send("¿Cómo invito a alguien a mi equipo?"))
        val r = chat.conv.last()
        assertEquals(listOf("Equipo › Invitar al equipo"), r.fuentes.map { it.label })
        // The answer text parses into at least one ordered list.
        assertTrue(HelpMarkdown.parse(r.texto).any { it is HelpBlock.Items && it.ordered })
        chat.rate(r.id, true)
        assertTrue(chat.conv.last().valorado)
        // Hub caído: "offline" y el chat saca la pregunta y el globito pendiente.
        hub.parar()
        // With the hub stopped, enabled throws with code offline instead of returning false.
        assertEquals("offline", assertThrows<OrgException> { help.enabled() }.code)
        assertEquals(Help.SIN_RED, chat.send("¿Y los roles?"))
        // Only the first question and its answer remain.
        assertEquals(2, chat.conv.size)
    }

    @Test fun `6 reportes - crear, mis reportes por páginas, ver, comentar y visto`() = prueba {
        val rep = ReportesClient(http, keys())
        assertEquals(true, rep.enabled())
        val ctx = JsonObject(Reportes.contexto("tests", "1.0", pantalla = "Inicio").mapValues { JsonPrimitive(it.value) })
        // Creates six reports; the sixth contains a token-like string.
        val creados = (1..6).map { n ->
            rep.crear(buildJsonObject {
                put("tipo", "error"); put("texto", if (n < 6) "Falla $n\ndetalle" else "token ghp_abcdefghijklmnop"); put("contexto", ctx)
            })
        }
        assertEquals((1..6).map { "R-$it" }, creados.map { it.ref })
        // Only the report with that string is marked as masked.
        assertEquals(listOf(false, true), listOf(creados[0].enmascarado, creados[5].enmascarado))
        val p0 = rep.mios()
        // The first page holds five reports and says there are more.
        assertTrue(p0.hayMas && p0.reportes.size == 5)
        val todos = p0.mas(rep.mios(p0.siguiente))
        // mas joins the two pages, newest first.
        assertEquals(creados.reversed().map { it.id }, todos.reportes.map { it.id })
        assertFalse(todos.hayMas)
        // Un reporte nuevo corre las filas: la página 1 repite una ya vista y la siguiente es la 2, no otra vez la 1.
        rep.crear(buildJsonObject { put("tipo", "error"); put("texto", "Falla 7"); put("contexto", ctx) })
        // mas drops the repeated row, leaving six reports, and siguiente advances to 2.
        val corrida = p0.mas(rep.mios(p0.siguiente))
        assertEquals(listOf(6, 2), listOf(corrida.reportes.size, corrida.siguiente))
        // comentar returns true; the key-like text is stored masked, as the thread check below
        // shows.
        assertTrue(rep.comentar(creados[0].id, "mi clave sk-abcdefghijklmnop"))
        rep.visto(creados[0].id)
        val d = rep.ver(creados[0].id)
        // estado maps the stored state to Recibido; pantalla comes from the context sent at
        // creation.
        assertEquals(listOf("Falla 1", "Recibido", "Inicio"), listOf(d.fila.titulo, Reportes.estado(d.fila.estado), d.contexto["pantalla"]))
        // The thread holds only the user's comment, marked Vos, with its secret replaced.
        assertEquals(listOf(HiloItem.Kind.Vos to "mi clave [oculto]"), d.hilo.map { it.kind to it.texto })
        // An unknown id gives status 404.
        assertEquals(404, assertThrows<OrgException> { rep.ver("otro") }.status)
    }

    @Test fun `7 preferencias de encargo - guardar limpias y leer`() = prueba {
        val prefs = EncargoPrefsClient(HubApi(http, keys()))
        // With nothing saved, both fields are null and max is 1000.
        assertEquals(EncargoPrefs(null, null, 1000), prefs.ver())
        val g = prefs.guardar("  Respondé en castellano.  ")
        // Surrounding whitespace is trimmed before saving.
        assertEquals("Respondé en castellano.", g.prefs)
        assertTrue((g.updatedAt ?: 0) > 0)
        // Reading back returns exactly what guardar returned.
        assertEquals(g, prefs.ver())
    }

    @Test fun `8 SeFlow - registra la primera vez y afirma la segunda`() = prueba {
        val c = conectar()
        val ch = c.canal()
        // The target sends the flow's RPCs through the open channel.
        val targets = listOf(SeTarget(agente.agentId, "Servidor", { m, p -> ch.call(m, p) }))
        val flow = SeFlow(SeBridgeDePrueba(), SeKeysDePrueba(), c.deviceId)
        val uno = flow.unlock(targets)[agente.agentId] as SeOutcome.Unlocked
        val dos = flow.unlock(targets)[agente.agentId] as SeOutcome.Unlocked
        // The first unlock registers; the second only asserts.
        assertEquals(listOf(true, false), listOf(uno.registered, dos.registered))
        // until is an absolute epoch-ms time that is still in the future.
        assertTrue(dos.until > System.currentTimeMillis())
        // Un deviceId que no es el que el hub le dio al agente: el eco no coincide.
        assertTrue(SeFlow(SeBridgeDePrueba(), SeKeysDePrueba(), "otro").unlock(targets)[agente.agentId] is SeOutcome.Failed)
    }
}
