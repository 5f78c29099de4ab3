/*
 * Tiebreaker for JSON targets: keeps the wrapped order, and on a tie ranks control "tmux" as 1 and
 * anything else as 0.
 */
package app.dorberex.protocol

import kotlin.comparisons.compareValues
import kotlinx.serialization.json.JsonObject

/** Desempata poniendo primero los objetivos controlados por tmux. */
class TargetLuegoTmuxPrimero(private val previous: Comparator<JsonObject>) : Comparator<JsonObject> {
    /**
     * Swapping a and b puts the tmux target first; two tmux or two non-tmux targets stay tied.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            if (Encargo.s(b, "control") == "tmux") 1 else 0, if (Encargo.s(a, "control") == "tmux") 1 else 0,
        )
}
