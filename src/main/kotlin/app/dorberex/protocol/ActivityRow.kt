package app.dorberex.protocol

/** Una fila de la actividad: cuándo, quién, qué, en qué servidor y si se denegó. */
data class ActivityRow(val ts: String, val who: String, val what: String, val server: String, val denied: Boolean)
