package app.dorberex.protocol

/** Una fuente de la documentación que respalda una respuesta. */
data class HelpSource(val id: String, val pagina: String, val seccion: String) {
    /**
     * Page and section are joined by '›', e.g. "Ajustes › Red".
     */
    val label get() = "$pagina › $seccion"
}
