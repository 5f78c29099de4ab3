package app.dorberex.protocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HelpClient(private val hub: HubApi) {

    constructor(http: HttpClient, keys: DeviceKeys) : this(HubApi(http, keys))

    /**
     * POST a `/hub/ayuda/<action>` sin reintentos. La espera tiene su propio límite de 60 s,
     * tanto en withTimeout como en el timeout del request. Un timeout o cualquier otra falla
     * de transporte se traduce a una OrgException "offline"; las cancelaciones genuinas y las
     * OrgException del hub se propagan tal cual.
     */
    private suspend fun call(action: String, payload: JsonObject): JsonObject = try {
        // The coroutine timeout and the request timeout are both 60 s. There is no retry, so a
        // slow hub costs at most about one minute.
        withTimeout(60_000L) {
            hub.post("/hub/ayuda/$action", payload) { timeout { requestTimeoutMillis = 60_000L } }
        }
    } catch (e: OrgException) {
        // The hub's own OrgException must pass unchanged. Without this branch, the generic
        // Exception branch would turn it into offline.
        throw e
    } catch (e: TimeoutCancellationException) {
        // Status 0 and code "offline" mark a transport failure rather than a hub reply.
        throw OrgException("No llegamos al hub. Probá de nuevo en un rato.", 0, "offline")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // OJO con el orden: TimeoutCancellationException DERIVA de CancellationException, así que
        // va capturada ARRIBA. Acá llega cualquier otra falla de transporte → offline.
        throw OrgException("No llegamos al hub. Probá de nuevo en un rato.", 0, "offline")
    }

    /** Consulta al hub si el chat de ayuda está habilitado. */
    suspend fun enabled(): Boolean =
        call("config", JsonObject(emptyMap()))["enabled"]?.jsonPrimitive?.booleanOrNull == true

    /** Envía el historial completo de mensajes y devuelve la respuesta con sus fuentes. */
    suspend fun ask(mensajes: List<HelpMsg>): HelpAnswer {
        val r = call("preguntar", buildJsonObject {
            put("mensajes", JsonArray(mensajes.map { m ->
                buildJsonObject { put("rol", m.rol); put("texto", m.texto) }
            }))
        })
        // A missing or non-array fuentes gives an empty list. Non-object entries are skipped, and
        // missing id, pagina or seccion become empty strings.
        val fuentes = (r["fuentes"] as? JsonArray)?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            HelpSource(o.text("id").orEmpty(), o.text("pagina").orEmpty(), o.text("seccion").orEmpty())
        }.orEmpty()
        // Only respuesta is required, and its absence fails as 502. A null consultaId leaves the
        // answer unrateable in HelpChat.
        val respuesta = r.text("respuesta")
            ?: throw OrgException("respuesta del hub sin 'respuesta'", 502)
        return HelpAnswer(respuesta, fuentes, r.text("consultaId"))
    }

    suspend fun rate(consultaId: String, util: Boolean, comentario: String? = null) {
        call("valorar", buildJsonObject {
            put("consultaId", consultaId)
            put("util", util)
            // A comment that is empty after trimming is omitted from the payload. Longer ones are
            // cut to MAX_COMENTARIO characters.
            comentario?.trim()?.takeIf { it.isNotEmpty() }?.let { put("comentario", it.take(Help.MAX_COMENTARIO)) }
        })
    }
}
