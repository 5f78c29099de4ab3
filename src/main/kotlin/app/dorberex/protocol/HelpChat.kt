package app.dorberex.protocol

import java.util.concurrent.CancellationException

/**
 * Coordinador Kotlin del asistente Ayuda: enviar → pedir al hub → poblar respuesta;
 * valorar arriba/abajo; reiniciar.
 *
 * Concurrencia: la ráfaga de un envío (añadir el mensaje del usuario + el placeholder)
 * ocurre en el mismo turno, sin suspensiones entre medias. Los métodos no son seguros entre
 * hilos: reentrar antes de que vuelva el `ask` provocaría interleaving.
 */
class HelpChat(
    private val client: HelpClient,
    /** La conversación que se muestra. */
    val conv: MutableList<HelpMsg>,
) {
    private var seq = 0

    /** Id correlativo para mensajes locales (único dentro de este chat). */
    private fun nextId(): Int {
        // Starts above the largest id already in conv, so ids stay unique even after reset or
        // outside additions. Example: seq 2 with ids 3 and 7 in conv gives 8.
        seq = maxOf(seq, conv.maxOfOrNull { it.id } ?: 0) + 1
        return seq
    }

    /**
     * Envía una pregunta. Añade el globito del usuario y un placeholder "pensando" en el
     * asistente, manda el historial y, al volver, convierte el placeholder en la
     * respuesta. Devuelve el error legible si falla (el globito del usuario y el placeholder
     * se quitan de la conversación), o null si fue bien.
     */
    suspend fun send(text: String): String? {
        // Trimmed, then cut to MAX_TEXTO. Blank input sends nothing and returns null, the same as
        // success.
        val texto = text.trim().take(Help.MAX_TEXTO)
        if (texto.isEmpty()) return null
        // Se conservan las referencias para que un fallo saque exactamente estos mensajes y
        // no otros.
        val mine = HelpMsg(nextId(), "usuario", texto)
        val pending = HelpMsg(nextId(), "asistente", pendiente = true)
        conv.add(mine)
        conv.add(pending)
        return try {
            // Help.outgoing drops the pending placeholder, so the hub sees the new question as the
            // last turn.
            val r = client.ask(Help.outgoing(conv))
            // If reset ran while ask was suspended, the placeholder is gone and update does
            // nothing.
            update(pending.id) {
                it.copy(
                    texto = r.respuesta, fuentes = r.fuentes,
                    consultaId = r.consultaId, pendiente = false,
                )
            }
            null
        } catch (e: OrgException) {
            conv.removeAll { it.id == mine.id || it.id == pending.id }
            // An OrgException without a message falls back to SIN_RED.
            e.message ?: Help.SIN_RED
        } catch (c: CancellationException) {
            // Salir nunca es un error que mostrar, pero sí limpiar la contestación a medias.
            conv.removeAll { it.id == mine.id || it.id == pending.id }
            // Rethrown so cancellation keeps propagating after the cleanup.
            throw c
        }
    }

    /** Marca una burbuja como no útil en local. */
    fun dislike(id: Int) = update(id) { it.copy(util = false) }

    /**
     * Envía la valoración al hub y, si sale bien, marca la burbuja. Un fallo queda
     * registrado en la burbuja.
     */
    suspend fun rate(id: Int, util: Boolean, comentario: String? = null) {
        // Bubbles without consultaId (user messages, answers the hub gave no id) cannot be rated,
        // so this returns silently.
        val consulta = conv.firstOrNull { it.id == id }?.consultaId ?: return
        // The old error is cleared so a retry does not keep showing the previous failure. If the
        // call fails, util stays set.
        update(id) { it.copy(util = util, error = null) } // optimista
        try {
            client.rate(consulta, util, comentario)
            update(id) { it.copy(valorado = true) }
        } catch (e: OrgException) {
            // Only OrgException is caught. Any other exception, including cancellation, propagates
            // and leaves the optimistic util in place.
            update(id) { it.copy(error = e.message) }
        }
    }

    /** "Nueva consulta": vacía la conversación. */
    fun reset() {
        conv.clear()
    }

    /**
     * Reemplaza el mensaje con [id] por su versión nueva. No hace nada si no lo halla: un
     * `rate` puede llegar después de un `reset` y el gesto, a esas alturas, ya no tiene burbuja.
     */
    private fun update(id: Int, f: (HelpMsg) -> HelpMsg) {
        val i = conv.indexOfFirst { it.id == id }
        if (i >= 0) conv[i] = f(conv[i])
    }
}
