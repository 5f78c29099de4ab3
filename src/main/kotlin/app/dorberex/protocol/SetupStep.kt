package app.dorberex.protocol

/** One checklist step. `sub` and `auto` are optional; `auto` defaults to false. */
data class SetupStep(
    val id: String,
    val n: String,
    val label: String,
    val labelEn: String,
    val done: Boolean,
    val card: String,
    val sub: String? = null,
    val auto: Boolean = false,
)
