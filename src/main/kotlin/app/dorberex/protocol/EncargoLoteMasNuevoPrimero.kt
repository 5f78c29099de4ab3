package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Ordena lotes por `sentAt` descendente. */
class EncargoLoteMasNuevoPrimero : Comparator<EncargoLote> {
    /**
     * b before a, so the latest sentAt comes first.
     */
    override fun compare(a: EncargoLote, b: EncargoLote): Int = compareValues(b.sentAt, a.sentAt)
}
