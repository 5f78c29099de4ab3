package app.dorberex.protocol

import kotlin.comparisons.compareValues

// Ordena los ítems del hilo por su campo at.
class ReportesClientCompanionHiloInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as HiloItem).at, (b as HiloItem).at)
}
