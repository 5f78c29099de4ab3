package app.dorberex.protocol

/** One resource group: an agent session or a shell. */
data class ResGroup(
    /** Group kind; "shell" marks a shell group. */
    val kind: String,
    /** dorberex session id. */
    val id: String?,
    /** Session name. */
    val name: String?,
    /** agent kind ("claude", …) for session groups. */
    val agent: String?,
    /** Display label. */
    val label: String?,
    val cpu: Double,
    val rss: Long,
    val procs: Int,
    /** Access state; may be absent. */
    val access: String?,
    val top: List<ProcInfo>,
) {
    /**
     * Any kind other than exactly "shell" is a session, keyed by id; a null id or name still gives
     * a key, "s:null" or "sh:null".
     */
    val isShell: Boolean get() = kind == "shell"

    /** Key: session id for sessions, name for shells. */
    val key: String get() = if (isShell) "sh:$name" else "s:$id"
}
