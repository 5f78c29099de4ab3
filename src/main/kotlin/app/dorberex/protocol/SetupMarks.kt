package app.dorberex.protocol

import kotlinx.serialization.Serializable

/**
 * The "getting started" observation ledger.
 *
 * It records two kinds of fact:
 *
 *  - behaviour marks (`termOpened`, `dismissed`): what the user *did*.
 *  - session facts (`invited`): where the user stands.
 *
 * Every update is a pure fold that returns a new value.
 */
@Serializable
data class SetupMarks(
    /** The user approved an action. */
    val firstApproval: Boolean = false,
    /** Wall-clock ms of [firstApproval]. */
    val firstApprovalAt: Long? = null,
    /** That first approval happened off the canonical path. */
    val firstElsewhere: Boolean = false,
    /** The user opened a terminal at least once. */
    val termOpened: Boolean = false,
    /** The first terminal opened was guided-generated. */
    val termFromGuided: Boolean = false,
    /** The user was invited at least once. */
    val invited: Boolean = false,
    /** User-dismissed card ids. */
    val dismissed: List<String> = emptyList(),
    /** When the complete state was first shown. */
    val completeShown: Long? = null,
    /** The getting-started flow is complete. */
    val complete: Boolean = false,
) {
    /**
     * Record an approval — but ONLY the first one.
     *
     * Idempotent: once set, neither [firstElsewhere] nor [firstApprovalAt] moves.
     */
    fun approved(now: Long, elsewhere: Boolean = false): SetupMarks =
        if (firstApproval) this else copy(firstApproval = true, firstApprovalAt = now, firstElsewhere = elsewhere)

    /**
     * Record a terminal being opened. Only the first open sets [termFromGuided].
     */
    fun terminal(guided: Boolean = false): SetupMarks =
        if (termOpened) this else copy(termOpened = true, termFromGuided = guided)

    /** Record that the user was invited. */
    fun invitedNow(): SetupMarks = if (invited) this else copy(invited = true)

    /** Hide a card, by id. */
    fun dismiss(id: String): SetupMarks = if (id in dismissed) this else copy(dismissed = dismissed + id)

    companion object
}
