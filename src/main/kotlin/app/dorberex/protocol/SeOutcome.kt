/*
 * Closed set of unlock-attempt results, so a `when` over them must handle every case.
 */
package app.dorberex.protocol

/** Result of an unlock attempt. */
sealed interface SeOutcome {
    data class Unlocked(val until: Long, val registered: Boolean) : SeOutcome
    data object Unsupported : SeOutcome
    data object Canceled : SeOutcome
    data class Failed(val message: String, val code: String? = null) : SeOutcome
    /**
     * Carries the device's support state.
     */
    data class Unavailable(val support: SeSupport) : SeOutcome
}
