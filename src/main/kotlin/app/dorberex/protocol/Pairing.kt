package app.dorberex.protocol

/** Un servidor emparejado. */
data class Pairing(
    val hub: String,
    val agentId: String,
    val agentNoisePublic: ByteArray,
    val secret: ByteArray,
    val ticket: String,
)
