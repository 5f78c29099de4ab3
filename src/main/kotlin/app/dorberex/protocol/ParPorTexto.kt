package app.dorberex.protocol

import kotlin.comparisons.compareValues

class ParPorTexto : Comparator<Pair<*, *>> {
    /**
     * Orders by the text "first|second"; a null part renders as "null".
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues("${a.first}|${a.second}", "${b.first}|${b.second}")
}
