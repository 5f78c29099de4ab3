package app.dorberex.protocol

/** Counts over the session list, grouped the way the filter chips show them. */
data class TargetFacets(
    val servers: Map<String, Int>,
    val agents: Map<String, Int>,
    val states: Map<TargetState, Int>,
    val pending: Int,
    /** Sessions in the project folder. Zero means there is nothing to mark, so the chip is not offered. */
    val project: Int = 0,
) {
    /** The chip is worth showing when some, but not all, sessions are pending. */
    fun showPending(total: Int) = pending in 1 until total

    /** Likewise, only while it tells some sessions apart from others. */
    fun showProject(total: Int) = project in 1..<total
}
