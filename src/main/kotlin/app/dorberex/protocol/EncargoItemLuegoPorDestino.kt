package app.dorberex.protocol

import kotlin.comparisons.compareValues

/** Desempata encargos por su clave. */
class EncargoItemLuegoPorDestino(private val previous: Comparator<EncargoItem>) : Comparator<EncargoItem> {
    override fun compare(a: EncargoItem, b: EncargoItem): Int {
        val previousCompare = previous.compare(a, b)
        // Only a tie in the previous order falls back to the destination key.
        return if (previousCompare != 0) previousCompare else compareValues(EncargoLotes.key(a), EncargoLotes.key(b))
    }
}
