package app.dorberex.protocol

/** An entry omitted at the given path, with the reason. */
data class SkillOmitido(
    val path: String,
    val motivo: String,
)
