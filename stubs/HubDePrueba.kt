// Reemplaza al hub de Dorberex: el WebSocket de los dispositivos (/hub/device: desafío firmado con
// Ed25519, control en JSON y relevo de las tramas de cada canal con el agente) y la API HTTP firmada
// (/hub/ayuda, /hub/reportes, /hub/prefs), con todo en memoria. El asistente de ayuda real es un modelo
// de lenguaje: acá contesta con la sección de stubs/ayuda.md que más se parece a la pregunta.
package app.dorberex.protocol.stubs

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.OrgException
import app.dorberex.protocol.b64u
import app.dorberex.protocol.canonical
import app.dorberex.protocol.text
import app.dorberex.protocol.toHex
import app.dorberex.protocol.unb64u
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Arranca el hub de prueba en 127.0.0.1:<puerto> (8790 si no se da) y espera. */
fun main(args: Array<String>) {
    val hub = HubDePrueba(args.firstOrNull()?.toInt() ?: 8790).iniciar()
    println("Hub de prueba en ${hub.url} (agente ${hub.agente.id})")
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { hub.parar() } })
    Thread.currentThread().join()
}

class HubDePrueba(port: Int = 0) {
    val agente = AgenteDePrueba(Ajustes.leer(), ::alDispositivo, ::cerradoPorAgente)

    class Dispositivo(val id: String, val ws: DefaultWebSocketServerSession) { var app: String? = null }
    val dispositivos = ConcurrentHashMap<String, Dispositivo>()
    private val canales = ConcurrentHashMap<String, Dispositivo>()   // canal → dispositivo que lo abrió
    /** Token de push por deviceId. */
    val tokens = ConcurrentHashMap<String, String>()

    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/hub/device") { dispositivo() }
            post("/hub/{area}/{accion}") {
                val (status, body) = api(call.request.path(), call.receiveText())
                call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
            }
        }
    }
    lateinit var url: String

    fun iniciar(): HubDePrueba {
        server.start()
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    /** Anuncia el reinicio, cierra los dispositivos con 1012 y para el servidor. */
    suspend fun parar() {
        for (d in dispositivos.values) runCatching {
            d.ws.send(Frame.Text("""{"type":"restarting"}"""))
            d.ws.close(CloseReason(CloseReason.Codes.SERVICE_RESTART, "el hub se reinicia"))
        }
        server.stop(100, 1_000)
    }

    // ---- WebSocket de los dispositivos ----

    private suspend fun DefaultWebSocketServerSession.dispositivo() {
        val nonce = b64u(Crypto.randomBytes(32))
        send(Frame.Text(buildJsonObject { put("type", "challenge"); put("nonce", nonce) }.toString()))
        val auth = (incoming.receive() as? Frame.Text)?.let { Json.parseToJsonElement(it.readText()).jsonObject }
        val signPublic = auth?.text("signPublic")
        if (auth?.text("type") != "auth" || !verificaEd25519(signPublic, "paneo-device|$nonce", auth.text("sig"))) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "firma inválida"))
            return
        }
        // El deviceId sale de la clave pública del dispositivo.
        val d = Dispositivo("d-" + Crypto.sha256(unb64u(signPublic!!)).copyOf(8).toHex(), this)
        dispositivos[d.id] = d
        send(Frame.Text(buildJsonObject { put("type", "ready"); put("deviceId", d.id) }.toString()))
        try {
            for (f in incoming) when (f) {
                is Frame.Text -> control(d, Json.parseToJsonElement(f.readText()).jsonObject)
                is Frame.Binary -> {
                    // 16 bytes de id del canal y los datos, hacia el agente.
                    val buf = f.readBytes()
                    if (buf.size < 16) continue
                    val canal = b64u(buf.copyOfRange(0, 16))
                    if (canales[canal] === d) agente.recibir(canal, buf.copyOfRange(16, buf.size))
                }
                else -> {}
            }
        } finally {
            dispositivos.remove(d.id, d)
            for ((canal, de) in canales) if (de === d && canales.remove(canal, d)) agente.olvidar(canal)
        }
    }

    private suspend fun control(d: Dispositivo, msg: JsonObject) {
        val type = msg.text("type")
        val ok = buildJsonObject { put("type", "ok") }
        val respuesta = when (type) {
            "hello" -> { d.app = msg.text("app"); println("[hub] ${d.id}: hello ${d.app} ${msg.text("version")}"); ok }
            "push-token" -> {
                val token = msg.text("token")
                if (token == null) tokens.remove(d.id) else tokens[d.id] = token
                println("[hub] ${d.id}: push-token ${msg.text("platform")} $token")
                ok
            }
            "open" -> if (msg.text("agentId") != agente.id) {
                buildJsonObject { put("type", "error"); put("error", "agente desconocido: ${msg.text("agentId")}") }
            } else {
                val canal = b64u(Crypto.randomBytes(16))
                canales[canal] = d
                agente.abierto(canal, d.id)
                buildJsonObject { put("type", "opened"); put("channel", canal) }
            }
            "close" -> {
                val canal = msg.text("channel")
                if (canal != null && canales.remove(canal, d)) agente.olvidar(canal)
                ok
            }
            else -> buildJsonObject { put("type", "error"); put("error", "tipo desconocido: $type") }
        }
        msg["ref"]?.let { ref -> d.ws.send(Frame.Text(JsonObject(respuesta + ("ref" to ref)).toString())) }
    }

    private suspend fun alDispositivo(canal: String, datos: ByteArray) {
        canales[canal]?.ws?.send(Frame.Binary(true, unb64u(canal) + datos))
    }

    private suspend fun cerradoPorAgente(canal: String) {
        canales.remove(canal)?.ws?.send(Frame.Text(buildJsonObject { put("type", "closed"); put("channel", canal) }.toString()))
    }

    // ---- API HTTP firmada ----

    private val doc = secciones(File("stubs/ayuda.md").readText())
    private val consultas = ConcurrentHashMap.newKeySet<String>()
    private class Reporte(
        val id: String, val n: Int, val tipo: String, val titulo: String, val texto: String,
        val contexto: JsonElement, val createdAt: String,
        val notas: MutableList<JsonObject> = mutableListOf(),
    )
    private val reportes = ConcurrentHashMap<String, MutableList<Reporte>>()   // signPublic → sus reportes
    private val numero = AtomicInteger()
    private val prefs = ConcurrentHashMap<String, Pair<String?, Long>>()        // signPublic → (prefs, updatedAt)

    /** Verifica el sobre {signPublic, ts, payload, sig} y atiende [path]; da (status, cuerpo). */
    private fun api(path: String, body: String): Pair<Int, JsonObject> = try {
        val env = Json.parseToJsonElement(body).jsonObject
        val yo = env.text("signPublic")
        val payload = env["payload"]?.jsonObject ?: JsonObject(emptyMap())
        val msg = "dorberex-api|$path|${env["ts"]?.jsonPrimitive?.longOrNull}|${canonical(payload)}"
        if (!verificaEd25519(yo, msg, env.text("sig"))) throw OrgException("firma inválida", 401, "bad-signature")
        200 to atender(path, yo!!, payload)
    } catch (e: OrgException) {
        e.status to buildJsonObject { put("error", e.message); put("code", e.code) }
    }

    private fun atender(path: String, yo: String, p: JsonObject): JsonObject = when (path) {
        "/hub/ayuda/config", "/hub/reportes/config" -> buildJsonObject { put("enabled", true) }
        "/hub/ayuda/preguntar" -> {
            val pregunta = (p["mensajes"] as? JsonArray)?.lastOrNull { (it as JsonObject).text("rol") == "usuario" }
                ?.jsonObject?.text("texto").orEmpty()
            val s = doc.maxBy { s -> palabras(s.seccion + " " + s.texto).count { it in palabras(pregunta) } }
            val consulta = b64u(Crypto.randomBytes(12))
            consultas += consulta
            buildJsonObject {
                put("respuesta", s.texto)
                putJsonArray("fuentes") { addJsonObject { put("id", s.id); put("pagina", s.pagina); put("seccion", s.seccion) } }
                put("consultaId", consulta)
            }
        }
        "/hub/ayuda/valorar" ->
            if (p.text("consultaId") in consultas) buildJsonObject { put("ok", true) }
            else throw OrgException("consulta desconocida", 404, "not-found")
        "/hub/reportes/crear" -> {
            val texto = enmascarar(p.text("texto").orEmpty())
            val titulo = enmascarar(p.text("titulo")?.takeIf { it.isNotBlank() } ?: texto.lineSequence().first().take(120))
            val crudo = p.text("texto").orEmpty() + "\n" + p.text("titulo").orEmpty()
            val r = Reporte(b64u(Crypto.randomBytes(12)), numero.incrementAndGet(), p.text("tipo") ?: "error",
                titulo, texto, p["contexto"] ?: JsonObject(emptyMap()), Instant.now().toString())
            reportes.computeIfAbsent(yo) { mutableListOf() }.add(r)
            buildJsonObject {
                put("id", r.id); put("ref", "R-${r.n}")
                put("enmascarado", SECRETO.containsMatchIn(crudo))
            }
        }
        "/hub/reportes/mios" -> {
            val mios = reportes[yo].orEmpty().reversed()
            val page = p["page"]?.jsonPrimitive?.intOrNull ?: 0
            buildJsonObject {
                put("total", mios.size); put("page", page); put("pageSize", PAGINA)
                put("reportes", JsonArray(mios.drop(page * PAGINA).take(PAGINA).map(::fila)))
            }
        }
        "/hub/reportes/ver" -> reporte(yo, p).let { r ->
            JsonObject(fila(r) + mapOf(
                "texto" to JsonPrimitive(r.texto), "contexto" to r.contexto, "notas" to JsonArray(r.notas),
                // Solo el alta: sin `de`.
                "historial" to JsonArray(listOf(buildJsonObject { put("at", r.createdAt); put("a", "nuevo") })),
            ))
        }
        "/hub/reportes/comentar" -> {
            val r = reporte(yo, p)
            val crudo = p.text("texto").orEmpty()
            r.notas += buildJsonObject { put("at", Instant.now().toString()); put("autor", "reporta"); put("texto", enmascarar(crudo)) }
            buildJsonObject { put("enmascarado", SECRETO.containsMatchIn(crudo)) }
        }
        "/hub/reportes/visto" -> reporte(yo, p).let { buildJsonObject { put("ok", true) } }
        "/hub/prefs/ver" -> prefsDe(yo)
        "/hub/prefs/guardar" -> {
            prefs[yo] = p.text("prefs")?.take(MAX_PREFS) to System.currentTimeMillis()
            prefsDe(yo)
        }
        else -> throw OrgException("no existe $path", 404, "not-found")
    }

    private fun reporte(yo: String, p: JsonObject) =
        reportes[yo].orEmpty().firstOrNull { it.id == p.text("id") } ?: throw OrgException("reporte desconocido", 404, "not-found")

    private fun fila(r: Reporte) = buildJsonObject {
        put("id", r.id); put("ref", "R-${r.n}"); put("tipo", r.tipo); put("titulo", r.titulo)
        put("estado", "nuevo"); put("createdAt", r.createdAt)
    }

    private fun prefsDe(yo: String) = buildJsonObject {
        val (texto, at) = prefs[yo] ?: (null to null)
        put("prefs", texto); put("updatedAt", at); put("max", MAX_PREFS)
    }

    private class Seccion(val id: String, val pagina: String, val seccion: String, val texto: String)

    /** Las secciones «## …» de la doc, cada una con la página «# …» en la que está. */
    private fun secciones(md: String): List<Seccion> {
        val out = mutableListOf<Seccion>()
        var pagina = ""
        for (bloque in md.split(Regex("(?m)^(?=#{1,2} )"))) {
            val titulo = bloque.lineSequence().first()
            if (titulo.startsWith("# ")) pagina = titulo.removePrefix("# ").trim()
            else if (titulo.startsWith("## ")) out += Seccion("s${out.size + 1}", pagina, titulo.removePrefix("## ").trim(),
                bloque.substringAfter('\n').trim())
        }
        return out
    }

    private fun palabras(s: String) = Regex("\\p{L}{4,}").findAll(s.lowercase()).map { it.value }.toSet()

    companion object {
        const val PAGINA = 5
        const val MAX_PREFS = 1000
        // Lo que parece una clave o un token: prefijos conocidos o una tira larga sin espacios.
        private val SECRETO = Regex("""\b(?:sk-|ghp_|xox[abp]-|AKIA)[A-Za-z0-9_\-]{8,}|\b[A-Za-z0-9_\-]{32,}""")
        private fun enmascarar(s: String) = s.replace(SECRETO, "[oculto]")

        /** Ed25519 con java.security: la pública cruda va detrás del prefijo X.509 fijo. */
        fun verificaEd25519(signPublic: String?, msg: String, sig: String?): Boolean = runCatching {
            val x509 = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + unb64u(signPublic!!)
            val k = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(x509))
            Signature.getInstance("Ed25519").run { initVerify(k); update(msg.encodeToByteArray()); verify(unb64u(sig!!)) }
        }.getOrDefault(false)
    }
}
