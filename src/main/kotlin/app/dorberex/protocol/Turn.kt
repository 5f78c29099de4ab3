package app.dorberex.protocol

/** One back-and-forth of a session's transcript: what was asked and what was said back. */
data class Turn(
    /** The question, if any. */
    val ask: TurnMsg?,
    /** Whether the match is uncertain. */
    val weak: Boolean,
    /** Notes about what followed. */
    val after: List<TurnNote>,
    /** What answered, in order; empty when nothing answered yet. */
    val replies: List<TurnMsg>,
) {
    /** The last reply, if any. */
    val said get() = replies.lastOrNull()
}
