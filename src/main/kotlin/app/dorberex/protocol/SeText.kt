package app.dorberex.protocol

/** Text builders for the unlock prompts. */
object SeText {
    /** The reason line: "desbloquear api" / "... y 1 servidor más" / "... y N servidores más". */
    fun reason(names: List<String>): String = when (names.size) {
        // An empty list must not index names[0].
        0 -> "desbloquear tus servidores"
        1 -> "desbloquear ${names[0]}"
        // Two names leave one other server, needing the singular.
        2 -> "desbloquear ${names[0]} y 1 servidor más"
        else -> "desbloquear ${names[0]} y ${names.size - 1} servidores más"
    }
}
