package app.dorberex.protocol

/** Evaluated setup checklist: the steps, the next open step and the progress counts. */
data class SetupResult(
    val steps: List<SetupStep>,
    val next: SetupStep?,
    val done: Int,
    val total: Int,
    val complete: Boolean,
    val urgentKeys: Boolean,
)
