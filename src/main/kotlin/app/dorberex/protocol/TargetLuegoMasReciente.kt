/*
 * Tiebreaker for JSON targets: keeps the wrapped order, and on a tie compares lastTimestamp as
 * text with the arguments swapped, so a later string sorts first.
 */
package app.dorberex.protocol

import kotlin.comparisons.compareValues
import kotlinx.serialization.json.JsonObject

/** Desempata por lastTimestamp, el más reciente primero. */
class TargetLuegoMasReciente(private val previous: Comparator<JsonObject>) : Comparator<JsonObject> {
    /**
     * A missing lastTimestamp becomes an empty string, which sorts after any non-empty value
     * because the comparison is reversed.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            Encargo.s(b, "lastTimestamp").orEmpty(), Encargo.s(a, "lastTimestamp").orEmpty(),
        )
}
