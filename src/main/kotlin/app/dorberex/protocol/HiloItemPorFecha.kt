package app.dorberex.protocol

import kotlin.comparisons.compareValues

// Ordena los ítems del hilo por su campo at.
class HiloItemPorFecha : Comparator<HiloItem> {
    /**
     * Ascending by at. Items with equal at compare as 0, so a stable sort keeps their prior order.
     */
    override fun compare(a: HiloItem, b: HiloItem): Int = compareValues(a.at, b.at)
}
