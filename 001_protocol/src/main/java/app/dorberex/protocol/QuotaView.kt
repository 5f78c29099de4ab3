package app.dorberex.protocol

/** Vista del cupo. */
data class QuotaView(val text: String, val base: String, val stale: Boolean, val agotado: Boolean, val pct: Int?, val ventana: String?, val ago: String?)
