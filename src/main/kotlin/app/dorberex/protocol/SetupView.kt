package app.dorberex.protocol

/** The setup card. Hidden = no card; Done = confirmation; Open = checklist; Folded = collapsed into a bar. */
sealed interface SetupView {
    data object Hidden : SetupView
    data object Done : SetupView
    /**
     * Open and Folded carry the same result and bar; achieved may be null, title may not.
     */
    data class Open(val result: SetupResult, val bar: List<SetupBarItem>, val achieved: String?) : SetupView
    data class Folded(val result: SetupResult, val bar: List<SetupBarItem>, val title: String) : SetupView
}
