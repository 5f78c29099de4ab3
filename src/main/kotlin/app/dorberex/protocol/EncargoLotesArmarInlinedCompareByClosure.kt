package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Ordena encargos por `sentAt` ascendente. */
class EncargoLotesArmarInlinedCompareByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as EncargoItem).sentAt, (b as EncargoItem).sentAt)
}
