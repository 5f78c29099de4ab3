package app.dorberex.protocol

/** Vista del cupo. */
data class QuotaView(val text: String, val bodyText: String, val stale: Boolean, val agotado: Boolean, val pct: Int?, val windowLabel: String?, val agoText: String?)
