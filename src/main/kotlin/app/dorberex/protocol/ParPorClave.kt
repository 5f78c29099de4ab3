package app.dorberex.protocol

import kotlin.comparisons.compareValues

class ParPorClave : Comparator<Pair<String, *>> {
    /**
     * Orders by first only; pairs with equal keys compare equal whatever their second.
     */
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int = compareValues(a.first, b.first)
}
