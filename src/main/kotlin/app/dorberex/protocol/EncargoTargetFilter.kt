package app.dorberex.protocol

/**
 * Filtro de la lista de destinatarios. [query] en blanco = sin filtro de texto;
 * [servers]/[agents]/[states] vacíos = sin filtro de ese campo.
 */
data class EncargoTargetFilter(
    val query: String = "",
    val servers: Set<String> = emptySet(),
    val agents: Set<String> = emptySet(),
    val states: Set<TargetState> = emptySet(),
    val pendingOnly: Boolean = false,
    val projectOnly: Boolean = false,
) {
    /** Algún campo acota la lista. */
    val active: Boolean
        get() =
            query.isNotBlank() || servers.isNotEmpty() || agents.isNotEmpty() ||
                states.isNotEmpty() || pendingOnly || projectOnly
}
