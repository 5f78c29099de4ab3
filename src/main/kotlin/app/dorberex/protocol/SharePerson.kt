package app.dorberex.protocol

/** A person a session can be shared with: subject id, display name and role. */
data class SharePerson(val sub: String, val name: String, val role: String)
