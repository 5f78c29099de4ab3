package app.dorberex.protocol

import kotlin.comparisons.compareValues

class EncargoItemMasNuevoPrimero : Comparator<EncargoItem> {
    /**
     * Arguments are swapped, so the larger sentAt sorts first.
     */
    override fun compare(a: EncargoItem, b: EncargoItem): Int = compareValues(b.sentAt, a.sentAt)
}
