package app.dorberex.protocol

/**
 * Primer criterio del orden de cuotas: las agotadas hasta después de `now`
 * van antes que el resto.
 */
class QuotaAgotadaPrimero(private val now: Long) : Comparator<Quota> {
    override fun compare(a: Quota, b: Quota): Int {
        // Exhausted means agotadoHasta strictly after now; a value equal to now counts as
        // available.
        fun rank(q: Quota) = if (q.agotadoHasta?.let { it > now } == true) 0 else 1
        return compareValues(rank(a), rank(b))
    }
}
