package app.dorberex.protocol

/** What there is to say about a session: its agent and its state. */
data class TargetFacts(
    val agentId: String,
    val agent: String,
    val state: TargetState,
    /** Distance from the project folder, from `0` (that folder) up to `2`. The default is the
     * farthest away. */
    val project: Int = 2,
)
