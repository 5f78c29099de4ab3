package app.dorberex.protocol

/** Servidor de una organización. */
data class OrgServer(
    val agentId: String,
    val name: String,
    val noisePublic: String,
    val online: Boolean,
    val inList: Boolean,
    val listVersion: Int? = null,
    val enrolledAt: String? = null,
)
