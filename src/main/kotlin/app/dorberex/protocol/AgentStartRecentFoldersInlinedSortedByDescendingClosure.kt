package app.dorberex.protocol

/** Más reciente primero: ordena pares por `second` (Long) de mayor a menor. */
class AgentStartRecentFoldersInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Long, (a as Pair<*, *>).second as Long)
}
