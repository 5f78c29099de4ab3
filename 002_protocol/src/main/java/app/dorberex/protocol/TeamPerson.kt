package app.dorberex.protocol

data class TeamPerson(
    val sub: String,
    val email: String?,
    val name: String?,
    val role: String,
    val all: Boolean,         // alcance: todos los servidores
    val servers: List<String>,// ids a los que accede si !all
    val devices: List<TeamDevice>,
) { val label get() = name ?: email ?: sub }
