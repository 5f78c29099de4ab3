package app.dorberex.protocol

/** Una skill omitida, con su origen y el motivo. */
data class SkillOmitida(
    val name: String,
    val origen: String?,
    val motivo: String,
)
