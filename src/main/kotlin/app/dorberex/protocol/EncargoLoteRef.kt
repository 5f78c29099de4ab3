package app.dorberex.protocol

/** Referencia compacta a un lote. */
data class EncargoLoteRef(val id: String, val titulo: String, val total: Int?, val tipo: String? = null)
