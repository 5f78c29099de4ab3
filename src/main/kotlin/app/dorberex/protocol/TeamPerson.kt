package app.dorberex.protocol

/**
 * Launch and encargos default to false and empty, so callers that omit them grant neither.
 */
data class TeamPerson(
    val sub: String,
    val email: String?,
    val name: String?,
    val role: String,
    val all: Boolean,
    val servers: List<String>,
    val devices: List<TeamDevice>,
    /** What he may launch, kept apart from what he may see. */
    val launchAll: Boolean = false,
    val launch: List<String> = emptyList(),
    val encargosAll: Boolean = false,
    val encargos: List<String> = emptyList(),
) {
    /** What the row shows: the name when there is one, else the e-mail, else the sub. */
    val label: String get() = name ?: email ?: sub
}
