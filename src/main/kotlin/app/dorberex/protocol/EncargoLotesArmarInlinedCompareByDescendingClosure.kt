package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Ordena lotes por `sentAt` descendente. */
class EncargoLotesArmarInlinedCompareByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as EncargoLote).sentAt, (a as EncargoLote).sentAt)
}
