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
    /**
     * True while fewer rows are held than the server reports as matching.
     */
    val hayMas: Boolean get() = reportes.size < total
    /**
     * Siguiente página a pedir: la que sigue a la última cargada (page + 1); no se
     * deriva del número de filas, que el dedupe de [mas] puede dejar corto.
     */
    val siguiente: Int get() = if (pageSize > 0) page + 1 else 0

    /**
     * Mergea la página [next] sumando filas nuevas (dedupe por id, conserva orden).
     * Toma total, cambios y page de [next]; pageSize queda como está.
     */
    fun mas(next: MisReportes): MisReportes {
        // Ids already held; rows of [next] with these ids are dropped, so overlapping pages add
        // only new rows.
        val vistos = reportes.map { it.id }.toSet()
        val nuevos = next.reportes.filter { it.id !in vistos }
        // page is taken from [next] so [siguiente] advances even when every row of it was a
        // duplicate.
        return copy(total = next.total, page = next.page,
            cambios = next.cambios, reportes = reportes + nuevos)
    }
}
