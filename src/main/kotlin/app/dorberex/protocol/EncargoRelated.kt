package app.dorberex.protocol

/**
 * Checks related-context grants and pending work for an origin session against the
 * books of the origin agent and the given agent.
 */
class EncargoRelated(
    private val originAgentId: String,
    private val originId: String,
    private val books: Map<String, EncargoBook>,
    private val now: Long,
) {
    /**
     * distinct keeps the origin book from being read twice when agentId is the origin agent.
     */
    private fun grants(agentId: String, id: String): List<EncargoGrant> =
        listOf(originAgentId, agentId)
            .distinct()
            .mapNotNull { books[it] }
            .flatMap { it.grants.values }
            .filter {
                // A target missing from targetAgents defaults to the granting agent itself.
                it.from == originId &&
                    it.agentId == originAgentId &&
                    it.targets.contains(id) &&
                    (it.targetAgents[id] ?: it.agentId) == agentId
            }

    /** True when a grant from the origin covers [id] for [agentId]. */
    fun before(agentId: String, id: String): Boolean = grants(agentId, id).isNotEmpty()

    /** True when an active item touches [id], or a live grant still covers it. */
    fun pending(agentId: String, id: String): Boolean {
        val work =
            listOf(originAgentId, agentId)
                .distinct()
                .mapNotNull { books[it] }
                .any { book ->
                    book.items.values.any {
                        it.active && (it.to.sessionId == id || it.from.sessionId == id)
                    }
                }
        if (work) return true
        // Only active or exhausted grants with exp strictly after now count; before ignores state
        // and expiry.
        return grants(agentId, id).any { (it.state == "active" || it.state == "exhausted") && it.exp > now }
    }
}
