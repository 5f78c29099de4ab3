package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject

/** Resumen de una organización. */
data class OrgSummary(
    val org: String,
    val name: String,
    val role: String,
    val member: Boolean,
    val approvers: List<Approver> = emptyList(),
    val recovery: Boolean = false,
    val list: JsonObject? = null,
)
