package app.dorberex.protocol

/**
 * Página de reportes. total = cuántos coinciden, page/pageSize = la página pedida.
 */
data class MisReportes(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val cambios: Int,
    val reportes: List<ReporteFila>,
) {
    val hayMas: Boolean get() = reportes.size < total
    /**
     * Siguiente página a pedir: la que sigue a lo ya cargado, derivada del número
     * de filas (reportes.size / pageSize).
     */
    val siguiente: Int get() = if (pageSize > 0) reportes.size / pageSize else 0

    /**
     * Mergea la página [next] sumando filas nuevas (dedupe por id, conserva orden).
     * Toma total y cambios de [next]; page y pageSize quedan como están.
     */
    fun mas(next: MisReportes): MisReportes {
        val vistos = reportes.map { it.id }.toSet()
        val nuevos = next.reportes.filter { it.id !in vistos }
        return copy(total = next.total,
            cambios = next.cambios, reportes = reportes + nuevos)
    }
}
