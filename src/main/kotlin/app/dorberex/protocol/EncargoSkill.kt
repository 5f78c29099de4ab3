package app.dorberex.protocol

/**
 * Una skill servida por el relay en respuesta a `skills.get`: la carpeta completa
 * ya resuelta. [origen] y [hash] indican su procedencia.
 */
data class EncargoSkill(
    val name: String,
    val description: String?,
    val origen: String,
    val hash: String,
    val bytes: Long,
    val files: List<SkillFile>,
    val omitidos: List<SkillOmitido>,
)
