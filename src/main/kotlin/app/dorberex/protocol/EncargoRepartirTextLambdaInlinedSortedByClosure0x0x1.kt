package app.dorberex.protocol

import kotlin.comparisons.compareValues

class EncargoRepartirTextLambdaInlinedSortedByClosure0x0x1<T> : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues("${a.first}|${a.second}", "${b.first}|${b.second}")
}
