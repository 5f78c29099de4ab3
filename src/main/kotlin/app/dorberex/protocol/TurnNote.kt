package app.dorberex.protocol

/** A confirm or interrupt note attached to an open turn. */
data class TurnNote(val text: String, val timestamp: String?, val interrupted: Boolean)
