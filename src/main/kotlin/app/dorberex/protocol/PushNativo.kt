package app.dorberex.protocol

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Textos y mensajes de push del build nativo. Todo token viaja sobre el mismo
 * mensaje `push-token`, y `platform` dice de que proveedor viene.
 */
object PushNativo {
    const val TITULO = "Notificaciones"
    const val ACTIVAR = "Activar notificaciones"
    const val ACTIVAR_SUB = "Te avisa cuando un agente necesita tu permiso, termina o te responde un reparto."
    const val ACTIVAS = "Notificaciones activadas"
    const val ACTIVAS_SUB = "En los servidores de esta app. Apagalas ac\u00e1 o en los ajustes del tel\u00e9fono."
    const val APAGAR = "Apagar notificaciones"
    const val DENEGADO = "El tel\u00e9fono no deja mandar notificaciones: activalas en sus ajustes."
    const val SIN_SOPORTE = "Este build no tiene notificaciones."

    /** Para dar de alta un token; `env` solo se manda si viene. */
    fun tokenMsg(platform: String, token: String, env: String?): JsonObject =
        buildJsonObject {
            put("type", "push-token")
            put("v", 1)
            put("platform", platform)
            put("token", token)
            // A null env leaves the key out entirely instead of sending a JSON null.
            env?.let { put("env", it) }
        }

    /** Para retirarlo: manda `token: null`. */
    fun apagarMsg(): JsonObject =
        buildJsonObject {
            put("type", "push-token")
            put("v", 1)
            // Removal reuses the push-token type and v 1 but sends no platform; the explicit JSON
            // null token, not a missing key, marks it.
            put("token", JsonNull)
        }

    /** Parametros `{ on }` para prender o apagar el push nativo. */
    fun nativeParams(on: Boolean): JsonObject =
        buildJsonObject {
            put("on", on)
        }

    /** Donde abrirse segun el `url` de los `data` de un mensaje. */
    fun ruta(data: Map<String, String>): AvisoRuta? =
        Encargo.avisoRuta(data["url"])
}
