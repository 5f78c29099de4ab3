package app.dorberex.protocol

/**
 * Un volumen de disco: punto de montaje, etiqueta opcional y bytes totales y libres.
 */
data class DiskInfo(
    val mount: String,
    val label: String?,
    val total: Long,
    val free: Long,
) {
    /** Fracción usada, 0..1; 0 si no se conoce el total. */
    val usedRatio: Double get() = if (total > 0) 1.0 - free.toDouble() / total else 0.0
}
