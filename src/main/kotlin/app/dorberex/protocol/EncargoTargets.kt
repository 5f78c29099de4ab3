package app.dorberex.protocol

/** Valor máximo de `project` que cuenta como parte del proyecto. */
const val ENCARGO_SEARCH_FROM = 1

/**
 * The same `project <= ENCARGO_SEARCH_FROM` test drives `projectOnly` in filter and the project
 * count in facets, so the two always agree. sortedWith is stable, so targets with equal prefer and
 * project keep their input order.
 */
object EncargoTargets {

    /** Estado de un target según su sesión en vivo: en curso, en espera o cerrado. */
    fun state(live: String?, active: Boolean): TargetState = when {
        // "working" is checked first, so a working session shows as Working whatever `active` is.
        live == "working" -> TargetState.Working
        // Closed needs both: not active and no live session. Any other live value, or an active
        // target with no session, is Idle.
        !active && live == null -> TargetState.Closed
        else -> TargetState.Idle
    }

    /**
     * Aplica los filtros y el orden. [prefer] marca los que van al tope; dentro de
     * cada grupo se ordena por `project`. Los [keep] escapan a TODO filtro: entran
     * aunque su estado o servidor no matcheen.
     */
    fun <S> filter(
        targets: List<S>,
        f: EncargoTargetFilter,
        facts: (S) -> TargetFacts,
        matches: (S, String) -> Boolean,
        pending: (S) -> Boolean = { false },
        prefer: (S) -> Boolean = { false },
        keep: (S) -> Boolean = { false },
    ): List<S> = targets
        .map { it to facts(it) }
        .filter { (x, k) ->
            keep(x) || (
                (f.servers.isEmpty() || k.agentId in f.servers) &&
                    (f.agents.isEmpty() || k.agent in f.agents) &&
                    (f.states.isEmpty() || k.state in f.states) &&
                    (!f.pendingOnly || pending(x)) &&
                    (!f.projectOnly || k.project <= ENCARGO_SEARCH_FROM) &&
                    (f.query.isBlank() || matches(x, f.query))
                )
        }
        .sortedWith(compareBy({ if (prefer(it.first)) 0 else 1 }, { it.second.project }))
        .map { it.first }

    /** Facetas y conteos de la lista dada. */
    fun <S> facets(
        targets: List<S>,
        facts: (S) -> TargetFacts,
        pending: (S) -> Boolean = { false },
    ): TargetFacets {
        // linkedMapOf keeps first-seen order, so server and agent facets list in the order they
        // first appear in targets.
        val servers = linkedMapOf<String, Int>()
        val agents = linkedMapOf<String, Int>()
        val states = linkedMapOf<TargetState, Int>()
        var pendingCount = 0
        var projectCount = 0
        for (x in targets) {
            val k = facts(x)
            // A missing key starts at 0. Each target adds exactly one to its server, agent and
            // state.
            servers[k.agentId] = (servers[k.agentId] ?: 0) + 1
            agents[k.agent] = (agents[k.agent] ?: 0) + 1
            states[k.state] = (states[k.state] ?: 0) + 1
            if (pending(x)) pendingCount++
            if (k.project <= ENCARGO_SEARCH_FROM) projectCount++
        }
        // States come out in TargetState.entries order, not first-seen order. States with a zero
        // count are left out.
        return TargetFacets(
            servers = servers,
            agents = agents,
            states = TargetState.entries.filter { it in states }.associateWith { states.getValue(it) },
            pending = pendingCount,
            project = projectCount,
        )
    }
}
