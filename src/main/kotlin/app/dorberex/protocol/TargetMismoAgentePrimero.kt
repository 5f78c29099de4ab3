package app.dorberex.protocol

import kotlin.comparisons.compareValues
import kotlinx.serialization.json.JsonObject

/** Ordena primero los objetivos cuyo agentId coincide con [agentId]. */
class TargetMismoAgentePrimero(private val agentId: String) : Comparator<JsonObject> {
    /**
     * A matching agentId scores 1. b is read first so matches sort ahead; the Luego* wrappers
     * chain further tie-breaks on top.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(if (Encargo.s(b, "agentId") == agentId) 1 else 0, if (Encargo.s(a, "agentId") == agentId) 1 else 0)
}
