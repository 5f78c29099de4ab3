package app.dorberex.protocol

/** What is known of a session: working, idle, or closed. */
enum class TargetState(val label: String) {
    /**
     * The label is the displayed text; the constant name never appears.
     */
    Working("Trabajando"),
    Idle("Quieta"),
    Closed("Cerrada"),
}
