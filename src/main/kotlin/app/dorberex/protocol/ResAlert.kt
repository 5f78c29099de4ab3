package app.dorberex.protocol

/** Una alerta de recursos; [kind] indica de qué tipo es. */
internal data class ResAlert(
    val kind: String,
    val level: ResLevel,
    val text: String,
    val group: ResGroup? = null,
    val proc: ProcInfo? = null,
    val disk: DiskInfo? = null,
)
