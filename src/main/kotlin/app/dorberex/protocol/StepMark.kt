package app.dorberex.protocol

/** Where a step stands. */
enum class StepMark {
    /**
     * Ordinal and compareTo follow this order, so moving an entry changes both.
     */
    Done,
    Now,
    Wait,
    Warn,
    End,
}
