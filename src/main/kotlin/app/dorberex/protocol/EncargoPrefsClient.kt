package app.dorberex.protocol

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Cliente de las prefs del editor de trabajo en el hub: `/hub/prefs/ver` y `/hub/prefs/guardar`.
 *
 * @param post la transferencia a la red autenticada ([HubApi.post] en producción).
 */
class EncargoPrefsClient(private val post: suspend (String, JsonObject) -> JsonObject) {

    /** De una [HubApi] real. */
    constructor(hub: HubApi) : this({ path, body -> hub.post(path, body) })

    /**
     * A null org or sub is left out of the body, not sent as JSON null.
     */
    private fun base(org: String?, sub: String?) = buildJsonObject {
        if (org != null) put("org", org)
        if (sub != null) put("sub", sub)
    }

    /**
     * Fields of the wrong JSON type read as null; max falls back to 1000 when missing, quoted or
     * not an integer, and toInt wraps values outside Int range.
     */
    private fun parse(r: JsonObject) = EncargoPrefs(
        prefs = (r["prefs"] as? JsonPrimitive)?.takeIf { it !is JsonNull && it.isString }?.contentOrNull,
        updatedAt = (r["updatedAt"] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.longOrNull,
        max = (r["max"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.toInt() ?: 1000,
    )

    /** Las prefs guardadas, el tiempo de la última edición y el tope vigente. */
    suspend fun ver(org: String? = null, sub: String? = null): EncargoPrefs =
        parse(post("/hub/prefs/ver", base(org, sub)))

    /**
     * Guarda [texto] contra [org]/[sub] y devuelve lo que responde el hub.
     * @see app.dorberex.protocol.Encargo.prefs la limpieza del lado del cliente
     */
    suspend fun guardar(
        texto: String?,
        org: String? = null,
        sub: String? = null,
    ): EncargoPrefs {
        // No se manda el crudo: se pasa antes por Encargo.prefs.
        // La versión que devuelve el hub es la que se entrega.
        val recortado = Encargo.prefs(texto)
        // The prefs key is always sent; a null result of Encargo.prefs goes as explicit JSON null.
        val r = post(
            "/hub/prefs/guardar",
            JsonObject(
                base(org, sub) + ("prefs" to (recortado?.let(::JsonPrimitive) ?: JsonNull)),
            ),
        )
        return parse(r)
    }

}
