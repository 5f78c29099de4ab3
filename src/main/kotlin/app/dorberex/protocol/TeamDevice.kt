package app.dorberex.protocol

/** Un dispositivo de una persona del equipo. */
data class TeamDevice(val id: String, val name: String)
