package app.dorberex.protocol

/** What a step's button does: acknowledge, look at the origin, or look at the target. */
enum class StepAction {
    /**
     * Declaration order fixes each entry's ordinal and compareTo result; reordering changes both.
     */
    Accept,
    SeeOrigin,
    SeeTarget,
}
