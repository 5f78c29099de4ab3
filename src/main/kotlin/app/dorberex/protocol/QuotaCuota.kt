package app.dorberex.protocol

/** Un % de cupo con su ventana. */
data class QuotaCuota(val pct: Int, val ventana: String?)
