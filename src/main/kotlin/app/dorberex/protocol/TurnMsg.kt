package app.dorberex.protocol

/** A message with a timestamp — the leading Ask and the Reply rows. */
data class TurnMsg(val text: String, val timestamp: String?)
