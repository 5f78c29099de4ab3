package app.dorberex.protocol

/** Lo usado de una ventana del cupo. */
data class QuotaWindow(
    val kind: String,
    val usedPct: Double,
    val windowMin: Int?,
    val resetsAt: Long?,
)
