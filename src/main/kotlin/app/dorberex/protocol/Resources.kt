package app.dorberex.protocol

/** Display name for a resource group's agent kind. Unknown kinds render capitalized. */
fun resAgentName(agent: String?): String = when (agent ?: "claude") {
    "claude" -> "Claude Code"
    "codex" -> "Codex"
    "gemini" -> "Gemini"
    "opencode" -> "OpenCode"
    "grok" -> "Grok"
    "qwen" -> "Qwen"
    else -> agent!!.replaceFirstChar { it.uppercase() }
}
