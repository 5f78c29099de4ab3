package app.dorberex.protocol

/** Resultado de `skills.get`: las skills servidas y las omitidas. */
data class EncargoSkills(
    val skills: List<EncargoSkill>,
    val omitidas: List<SkillOmitida>,
)
