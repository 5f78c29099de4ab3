package app.dorberex.protocol

/** A file shipped with a skill. */
data class SkillFile(val path: String, val bytes: Long)
