package app.dorberex.protocol

/** Un proceso del servidor; [hint] es una etiqueta opcional más amigable que [name]. */
data class ProcInfo(
    val pid: Long,
    val start: String,
    val name: String,
    val hint: String?,
    val cpu: Double,
    val rss: Long,
) {
    /** La etiqueta amigable: el hint si lo hay, el comando si no. */
    val label: String get() = hint?.takeIf { it.isNotBlank() } ?: name
}
