package app.dorberex.protocol

/** Reglas de los encargos de un lote. */
internal object EncargoLotes {
    /** Clave de desempate de un encargo: la sesión destino. */
    fun key(e: EncargoItem): String = "${e.to.agentId}|${e.to.sessionId}"

    /** Terminado sin cuota: marcado así, o su respuesta lo dice. */
    fun esSinCuota(e: EncargoItem): Boolean = e.state == "done" && (e.sinCuota || Encargo.sinCuota(e.answer))
}
