package app.dorberex.protocol

/// Avisos de repartos: a donde lleva tocar un aviso y que lotes hay que avisar.
object AvisoLotes {

    fun sinServidor(host: String) = "El aviso es de $host, que no está en esta app."
    const val LOTE_NO_ESTA = "Ese reparto ya no está: te abrí la sesión de origen."
    const val SESION_NO_ESTA = "La sesión de ese aviso ya no está."
    const val VER = "Ver respuestas"
    const val CUERPO = "Tocá para ver las respuestas."

    /// Decide el destino de un aviso. `agentIdDe` resuelve el host a un
    /// agente; `loteEn`/`sesionEn` dicen si el lote o la sesion existen.
    /// Sin lote o sin respuesta, el fallback es la sesion.
    fun ir(
        ruta: AvisoRuta,
        agentIdDe: (String) -> String?,
        loteEn: (agentId: String, loteId: String) -> Boolean,
        sesionEn: (agentId: String, sessionId: String) -> Boolean,
    ): AvisoIr {
        val agentId = agentIdDe(ruta.host) ?: return AvisoIr.Nada(sinServidor(ruta.host))
        if (ruta.lote != null && loteEn(agentId, ruta.lote)) return AvisoIr.Lote(ruta.lote)
        if (!sesionEn(agentId, ruta.sessionId)) return AvisoIr.Nada(SESION_NO_ESTA)
        return AvisoIr.Sesion(agentId, ruta.sessionId,
            if (ruta.lote != null) LOTE_NO_ESTA else null)
    }

    /// Titulo del aviso de notificacion.
    fun titulo(l: EncargoLote): String {
        val tema = Encargo.loteTitulo(l.titulo) ?: "Reparto"
        return "$tema: respondieron ${l.k} de ${l.n}"
    }

    /// Reparto terminado.
    fun terminado(l: EncargoLote): Boolean = l.activos == 0 && l.destinos.size >= l.n

    /// Lotes que acaban de terminar y hay que avisar. Solo cuentan los lotes
    /// con un grant de este device. [vistos] guarda por lote si ya se lo dio
    /// por terminado y se poda a los lotes presentes; un lote visto por
    /// primera vez se registra sin avisar.
    fun nuevos(
        lotes: List<EncargoLote>,
        grants: Collection<EncargoGrant>,
        deviceId: String?,
        vistos: MutableMap<String, Boolean>,
        origenListo: (EncargoLote) -> Boolean,
    ): List<EncargoLote> {
        val salida = mutableListOf<EncargoLote>()
        val vivos = lotes.map { it.id }.toSet()
        vistos.keys.retainAll(vivos)

        for (lote in lotes) {
            val grant = deviceId?.let { did ->
                grants.firstOrNull { it.hash == lote.grantHash && it.deviceId == did }
            } ?: continue
            val fin = terminado(lote)
            val previo = vistos[lote.id]
            if (previo == null) {
                if (origenListo(lote)) {
                    // Primera vez con el origen listo: se registra su estado
                    // sin avisar.
                    vistos[lote.id] = fin
                    continue
                }
                // Primer vistazo vivo: cuenta a partir de aca.
                if (lote.activos > 0) vistos[lote.id] = false
                continue
            }
            if (previo || !fin || !origenListo(lote)) continue
            vistos[lote.id] = true
            salida += lote
        }
        return salida
    }
}
