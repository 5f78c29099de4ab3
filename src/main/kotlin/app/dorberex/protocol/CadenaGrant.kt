package app.dorberex.protocol

/** Un grant entero. */
data class CadenaGrant(
    val hash: String, val state: String?,
    val from: CadenaRef, val targets: List<CadenaRef>,
    val used: Long?, val max: Long?,               // máx de usos
    val exp: Long?, val createdAt: Long?,
    val revokedAt: Long?
)
