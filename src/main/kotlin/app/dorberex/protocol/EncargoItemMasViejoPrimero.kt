package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Ordena encargos por `sentAt` ascendente. */
class EncargoItemMasViejoPrimero : Comparator<EncargoItem> {
    /**
     * Equal sentAt returns 0, leaving the order to any tie-breaker.
     */
    override fun compare(a: EncargoItem, b: EncargoItem): Int = compareValues(a.sentAt, b.sentAt)
}
