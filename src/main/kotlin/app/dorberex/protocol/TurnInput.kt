package app.dorberex.protocol

/** A transcript entry. */
data class TurnInput(val role: String, val text: String, val timestamp: String? = null)
