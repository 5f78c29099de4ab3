package app.dorberex.protocol

// El asistente de ayuda: textos de la pantalla, preguntas sugeridas y el recorte
// del historial que se envía con cada consulta.

object Help {
    /** Cantidad máxima de turnos del historial saliente. */
    const val MAX_MENSAJES = 8

    /** Largo máximo del texto de cada turno saliente: los turnos largos se cortan. */
    const val MAX_TEXTO = 2000

    /** Largo máximo de un comentario. */
    const val MAX_COMENTARIO = 1000

    /** Preguntas sugeridas. Primera persona: las escribe quien pregunta. */
    val SUGERIDAS = listOf(
        "¿Cómo instalo la app en mi iPhone?",
        "¿Puedo contestarle a Claude Code sin abrir la terminal?",
        "¿Cómo invito a alguien a mi equipo?",
    )

    const val VACIO = "Preguntá cómo se hace algo en Dorberex. Contestamos con la documentación."
    const val PLACEHOLDER = "Escribí tu pregunta…"
    const val PIE = "Contesta con la documentación de Dorberex y se puede equivocar. No pegues claves ni tokens."
    const val PENSANDO = "Pensando…"
    /**
     * This is the same text as the offline OrgException built in HelpClient.call. Change both
     * together.
     */
    const val SIN_RED = "No llegamos al hub. Probá de nuevo en un rato."

    /** Historial saliente: los confirmados, los más recientes, cada uno recortado. */
    fun outgoing(conv: List<HelpMsg>): List<HelpMsg> =
        conv.filter { !it.pendiente }.takeLast(MAX_MENSAJES)
            .map { it.copy(texto = it.texto.take(MAX_TEXTO)) }
}
