package app.dorberex.protocol

/** One row of the account's group list. */
data class Membership(
    val org: String,
    val name: String,
    val role: String?,
    val member: Boolean,
)
