package app.dorberex.protocol

/** A process chosen to be killed, with the agent, server and group it belongs to. */
data class KillTarget(
    val agentId: String,
    val server: String,
    val group: ResGroup,
    val proc: ProcInfo,
)
