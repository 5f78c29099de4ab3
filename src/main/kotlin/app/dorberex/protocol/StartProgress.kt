package app.dorberex.protocol

/**
 * One progress milestone of an agent start.
 *
 * `ref` identifies the starting process (e.g. `"luna"`).
 */
data class StartProgress(
    val ref: String,
    /** The agent name, once known; null otherwise. */
    val agent: String?,
    /** The working directory of the process; null when not reported. */
    val cwd: String?,
    val sessionId: String?,
    /** Whether the session is listed. */
    val listed: Boolean,
    /** Whether the process is alive. */
    val alive: Boolean,
)
