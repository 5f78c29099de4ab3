package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Desempata lotes por `id`. */
class EncargoLotesArmarInlinedThenByClosure2<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as EncargoLote).id, (b as EncargoLote).id)
    }
}
