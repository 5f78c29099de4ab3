package app.dorberex.protocol

/** Session groups, each with its display title. */
enum class ShareGroup(val title: String) {
    MINE("Mis sesiones"),
    SHARED("Compartidas conmigo"),
    TEAM("Del equipo"),
    /**
     * NONE still displays a real title, the recent-sessions heading, rather than an empty label.
     */
    NONE("Recientes"),
}
