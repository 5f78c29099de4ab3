package app.dorberex.protocol

/** Reglas de los encargos de un lote. */
object EncargoLotes {
    /** Clave de desempate de un encargo: la sesión destino. */
    fun key(e: EncargoItem): String = "${e.to.agentId}|${e.to.sessionId}"

    /** Terminado sin cuota: marcado así, o su respuesta lo dice. */
    fun esSinCuota(e: EncargoItem): Boolean = e.state == "done" && (e.sinCuota || Encargo.sinCuota(e.answer))

    /**
     * Los lotes del tablero con sus destinos (los encargos de cada lote, por
     * `sentAt` y después por sesión destino), los más recientes primero.
     */
    fun armar(lotes: Map<String, LoteInfo>, items: Map<String, EncargoItem>): List<EncargoLote> {
        // Oldest first; items sent at the same time are ordered by destination key.
        val orden = EncargoItemLuegoPorDestino(EncargoItemMasViejoPrimero())
        return lotes.values.map { l ->
            val acc = EncargoLoteAcc(l.id, l.titulo, l.tipo, l.total, l.grantHash, l.from, l.sentAt)
            for (e in items.values.filter { it.lote?.id == l.id }.sortedWith(orden)) {
                // A failure belongs to an item only on matching agentId and sessionId.
                val fallo = l.fallos.firstOrNull { it.to.agentId == e.to.agentId && it.to.sessionId == e.to.sessionId }
                // Only done items get the answer's last line; the others get null.
                acc.destinos += LoteDestino(e, esSinCuota(e), if (e.state == "done") ResultSheet.lastLine(e.answer) else null, fallo)
            }
            val ds = acc.destinos
            // n never drops below the declared total, even if fewer items arrived.
            EncargoLote(
                acc.id, acc.titulo, acc.grantHash, acc.from, acc.sentAt,
                k = ds.count { it.e.state == "done" && !it.sinCuota },
                n = maxOf(acc.total, ds.size),
                activos = ds.count { it.e.active },
                permisos = ds.count { it.e.state == "permission" },
                sinCuota = ds.count { it.sinCuota },
                destinos = ds.toList(),
                tipo = acc.tipo,
                fallidos = l.fallos.size,
            )
        }.sortedWith(EncargoLoteLuegoPorId(EncargoLoteMasNuevoPrimero()))
    }
}
