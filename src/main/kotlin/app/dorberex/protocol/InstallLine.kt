package app.dorberex.protocol

/** Agentes instalables por el instalador de dorberex (`install.sh --agents`). */
object InstallLine {
  /** Texto de la opción de elección de agentes. */
  const val PICK_LABEL = "Agentes de código que se instalan"
  /**
   * This order is canonical. agents() filters by it, so reordering changes every generated
   * --agents value.
   */
  val AGENTS = listOf("claude", "codex", "qwen", "grok", "antigravity")

  /** El set por defecto. */
  val DEFAULT = listOf("claude")

  /** La URL del instalador. */
  const val URL = "https://setup.example/install.sh"

  /**
   * Los ids elegidos en orden canónico de [AGENTS] (no el de tildado) — así dos
   * combinaciones iguales producen el mismo comando.
   */
  fun agents(selected: Collection<String>): List<String> = AGENTS.filter { it in selected }

  /** Tilda o destilda un agente, normalizado al orden canónico. */
  fun toggle(selected: Collection<String>, id: String): List<String> =
    agents(if (id in selected) selected - id else selected + id)

  /**
   * El argumento `--agents` del instalador: null = el set por defecto (no se
   * agrega el flag). "none" si no queda ninguno. El resto, ids separados
   * por coma.
   */
  fun agentsFlag(selected: Collection<String>): String? {
    val ids = agents(selected)
    // The list comparison depends on order, which agents() has already normalized. A pick of only
    // "claude" yields null, and an empty pick yields "none".
    return if (ids == DEFAULT) null else ids.joinToString(",").ifEmpty { "none" }
  }

  /**
   * El comando de instalación con token, owner y la elección de agentes.
   * El owner solo se agrega junto a un token no vacío.
   */
  fun build(
    token: String? = null,
    owner: String? = null,
    agents: Collection<String> = DEFAULT,
  ): String {
    val flag = agentsFlag(agents)?.let { "--agents $it" }
    val args = listOfNotNull(
      token?.takeIf { it.isNotEmpty() }?.let { "--token $it" },
      owner?.takeIf { it.isNotEmpty() && !token.isNullOrEmpty() }?.let { "--owner $it" },
      flag,
    )
    // For example, build("t") with the default agents gives "curl -fsSL <URL> | sh -s -- --token
    // t".
    return "curl -fsSL $URL | sh" +
      if (args.isEmpty()) "" else " -s -- ${args.joinToString(" ")}"
  }
}
