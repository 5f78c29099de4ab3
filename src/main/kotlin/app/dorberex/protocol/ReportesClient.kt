package app.dorberex.protocol

import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Cliente del flujo "reportá un error": una mina cuenta un error y revisa el estado.
 *  `enabled()` decide si se muestra el acceso.
 */
class ReportesClient(private val hub: HubApi) {
    /** Arma el [HubApi] con el `HttpClient` y la identidad de este teléfono. */
    constructor(http: HttpClient, keys: DeviceKeys) : this(HubApi(http, keys))

    /** Los errores del hub pasan tal cual; timeout o cualquier otra falla se reporta como `offline`. */
    private suspend fun call(action: String, payload: JsonObject): JsonObject =
        try {
            // The call is capped at 30 s. Expiry throws TimeoutCancellationException, a subclass
            // of CancellationException, so it has to be caught first or it would escape as a
            // cancellation instead of "offline".
            withTimeout(30_000L) { hub.post("/hub/reportes/$action", payload) }
        } catch (e: OrgException) {
            // Errors raised by the hub itself are rethrown before the general catch below, so
            // callers such as enabled() see the hub's real status.
            throw e
        } catch (e: TimeoutCancellationException) {
            // Status 0 is outside 400..499, so enabled() treats this as transient and returns
            // null.
            throw OrgException("No llegamos al hub. Probá de nuevo en un rato.", 0, "offline")
        } catch (e: CancellationException) {
            // Real cancellation must propagate; otherwise the Exception catch below would turn it
            // into "offline".
            throw e
        } catch (e: Exception) {
            throw OrgException("No llegamos al hub. Probá de nuevo en un rato.", 0, "offline")
        }

    /** ¿Está habilitado el flujo de reportes?
     *  `true` si sí; `false` si el hub rechazó el pedido (4xx salvo 429);
     *  **`null` si hubo una falla transitoria** (red, 5xx, 429...) → la app conserva su
     *  valor anterior en vez de tirar el botón. */
    suspend fun enabled(): Boolean? {
        return try {
            // The body is an empty JSON object. A missing or non-boolean "enabled" counts as
            // false.
            val res = call("config", JsonObject(emptyMap()))
            (res["enabled"] as? JsonPrimitive)?.booleanOrNull == true
        } catch (e: OrgException) {
            // rechazos reales → el acceso no existe. Todo lo demás es una caída transitoria
            // que no pisa el "ya sé que hay acceso" del teléfono.
            if (e.status in 400..499 && e.status != 429) false else null
        }
    }

    suspend fun crear(payload: JsonObject): ReporteCreado {
        val r = call("crear", payload)
        // A reply without "id" is reported with status 502, outside 4xx, so it is never read as a
        // rejection.
        val id = r.text("id") ?: throw OrgException("respuesta del hub sin 'id'", 502)
        // The fallback uses "numero": a numero of "17" gives the ref "R-17".
        val ref = r.text("ref") ?: (r.text("numero")?.let { "R-$it" })
            ?: throw OrgException("respuesta del hub sin 'ref'", 502)
        return ReporteCreado(id, ref, r.bool("enmascarado"), r.bool("anonimo"))
    }

    suspend fun mios(page: Int = 0): MisReportes {
        val r = call("mios", buildJsonObject { put("page", page) })
        return MisReportes(
            total = r.int("total"),
            page = r.int("page"),
            pageSize = r.int("pageSize"),
            cambios = r.int("cambios"),
            reportes = (r["reportes"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::fila) }.orEmpty(),
        )
    }

    suspend fun ver(id: String): ReporteDetalle {
        val r = call("ver", buildJsonObject { put("id", id) })
        // Only primitive values are kept. Nested objects, arrays and JSON null are dropped,
        // because contentOrNull is null for JsonNull.
        val ctx = (r["contexto"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
        }?.toMap().orEmpty()
        return ReporteDetalle(
            fila = fila(r) ?: throw OrgException("respuesta del hub sin 'id'", 502),
            texto = r.text("texto").orEmpty(),
            contexto = ctx,
            hilo = hilo(r),
        )
    }

    suspend fun comentar(id: String, texto: String): Boolean {
        val r = call("comentar", buildJsonObject {
            put("id", id)
            // The text is trimmed and cut to Reportes.MAX_COMENTARIO before sending. The result is
            // the hub's "enmascarado" flag.
            put("texto", texto.trim().take(Reportes.MAX_COMENTARIO))
        })
        return r.bool("enmascarado")
    }

    /** Marca un reporte como visto. */
    suspend fun visto(id: String) {
        call("visto", buildJsonObject { put("id", id) })
    }

    companion object {
        /**
         * Returns null without "id", so mios() skips that row. Missing fields get defaults: tipo
         * "error", estado "nuevo", ref "".
         */
        internal fun fila(o: JsonObject): ReporteFila? {
            val id = o.text("id") ?: return null
            return ReporteFila(
                id = id,
                ref = o.text("ref") ?: (o.text("numero")?.let { "R-$it" }) ?: "",
                tipo = o.text("tipo") ?: "error",
                titulo = o.text("titulo").orEmpty(),
                estado = o.text("estado") ?: "nuevo",
                createdAt = o.text("createdAt"),
                notaPublica = o.text("notaPublica"),
                resueltoEn = o.text("resueltoEn"),
                duplicadoDe = o.text("duplicadoDe"),
                nuevoCambio = o.bool("nuevoCambio"),
            )
        }

        /** Mezcla el hilo del hub (notas del admin + comentarios del autor) con el historial de
         *  estados, ordenado por fecha. El texto del reporte ya viene aparte (`texto`). */
        internal fun hilo(r: JsonObject): List<HiloItem> {
            val items = ArrayList<HiloItem>()
            (r["notas"] as? JsonArray)?.forEach { el ->
                val n = el as? JsonObject ?: return@forEach
                items += HiloItem(n.text("at").orEmpty(),
                    if (n.text("autor") == "reporta") HiloItem.Kind.Vos else HiloItem.Kind.Dorberex,
                    n.text("texto").orEmpty())
            }
            (r["historial"] as? JsonArray)?.forEach { el ->
                val e = el as? JsonObject ?: return@forEach
                // An entry without "de" is the creation of the report.
                if (e.text("de") == null) return@forEach // alta → no la mostramos (ya está el reporte)
                items += HiloItem(e.text("at").orEmpty(), HiloItem.Kind.Estado,
                    Reportes.estado(e.text("a").orEmpty()))
            }
            // Sorts on the "at" text compared as strings, and a missing "at" becomes "" and sorts
            // first. sortedBy is stable, so equal times keep notes ahead of history entries.
            return items.sortedBy { it.at }
        }
    }
}
