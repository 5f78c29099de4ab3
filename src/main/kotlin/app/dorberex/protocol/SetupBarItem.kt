package app.dorberex.protocol

/** One entry in the setup bar. */
data class SetupBarItem(val n: String, val sub: Boolean, val label: String, val done: Boolean, val current: Boolean)
