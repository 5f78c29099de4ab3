package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Desempata encargos por su clave. */
class EncargoLotesArmarInlinedThenByClosure<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(EncargoLotes.key(a as EncargoItem), EncargoLotes.key(b as EncargoItem))
    }
}
