package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Desempata lotes por `id`. */
class EncargoLoteLuegoPorId(private val previous: Comparator<EncargoLote>) : Comparator<EncargoLote> {
    override fun compare(a: EncargoLote, b: EncargoLote): Int {
        val previousCompare = previous.compare(a, b)
        // Only a tie in previous falls through to id, keeping order deterministic.
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}
