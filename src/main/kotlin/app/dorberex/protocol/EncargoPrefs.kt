package app.dorberex.protocol

/** Las preferencias de encargo guardadas en el hub, la última edición y el tope vigente. */
data class EncargoPrefs(val prefs: String?, val updatedAt: Long?, val max: Int)
