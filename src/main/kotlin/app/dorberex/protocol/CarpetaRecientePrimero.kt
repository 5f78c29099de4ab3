package app.dorberex.protocol

/** Más reciente primero: ordena pares por `second` (Long) de mayor a menor. */
class CarpetaRecientePrimero : Comparator<Pair<String, Long>> {
    override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int =
        compareValues(b.second, a.second)
}
