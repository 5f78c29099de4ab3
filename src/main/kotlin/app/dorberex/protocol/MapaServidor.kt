package app.dorberex.protocol

/** Sub-servidor del mapa; name puede venir null. */
data class MapaServidor(val agentId: String, val name: String?)
