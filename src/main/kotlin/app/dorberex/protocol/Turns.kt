package app.dorberex.protocol

/**
 * Folds a session's flat transcript into Turns.
 */
object Turns {

    /**
     * Messages whose role is neither "assistant" nor "user" are ignored.
     */
    fun <T> group(
        messages: List<T>,
        role: (T) -> String?,
        text: (T) -> String,
        timestamp: (T) -> String?,
    ): List<Turn> {
        val turns = mutableListOf<Open>()
        var cur: Open? = null

        for (m in messages) {
            val t = text(m)
            val ts = timestamp(m)
            when (role(m)) {
                "assistant" -> {
                    // A reply with no turn open starts one with a null ask.
                    val open = cur ?: openTurn(turns, null, false).also { cur = it }
                    open.replies.add(TurnMsg(t, ts))
                }
                "user" -> {
                    val kind = userKind(t)
                    when (kind) {
                        // Noise does not close the current turn; later replies still attach to it.
                        Kind.Noise -> Unit // skipped, not a turn
                        // Every real ask starts a fresh turn, even if the previous one has no
                        // replies.
                        Kind.Ask -> cur = openTurn(turns, TurnMsg(t, ts), false)
                        Kind.Interrupt, Kind.Confirm ->
                            // Attach it to the open turn, else open a weak turn with it.
                            cur?.note(TurnNote(t, ts, interrupted = kind == Kind.Interrupt))
                                ?: run { cur = openTurn(turns, TurnMsg(t, ts), weak = true) }
                    }
                }
            }
        }

        // Turns come back in the order they were opened.
        return turns.map { it.done() }
    }

    private fun openTurn(turns: MutableList<Open>, ask: TurnMsg?, weak: Boolean): Open =
        Open(ask, weak).also { turns.add(it) }

    private enum class Kind { Interrupt, Noise, Confirm, Ask }

    private class Open(val ask: TurnMsg?, val weak: Boolean) {
        val after = mutableListOf<TurnNote>()
        val replies = mutableListOf<TurnMsg>()
        fun note(n: TurnNote) {
            after.add(n)
        }

        fun done() = Turn(ask, weak, after.toList(), replies.toList())
    }

    private const val INTERRUPTED = "[Request interrupted"

    /** A single line of at most 25 chars and at most 3 words. */
    fun isShortConfirm(text: String): Boolean {
        val t = text.trim { it in JS_SPACE }
        // Length is measured after trimming, so padding does not count toward the 25.
        if ('\n' in t || '\r' in t || t.length > 25) return false
        // Only non-empty pieces count, so runs of spaces do not add words.
        return t.split(JS_SPACE).count { it.isNotEmpty() } <= 3
    }

    private fun userKind(text: String): Kind {
        val t = text.trim { it in JS_SPACE }
        return when {
            // Order matters: an interrupt marker wins over the "<" and short-confirm checks, and
            // "<" wins over a short confirm.
            t.startsWith(INTERRUPTED) -> Kind.Interrupt
            t.startsWith("<") -> Kind.Noise
            isShortConfirm(t) -> Kind.Confirm
            else -> Kind.Ask
        }
    }

    // JavaScript String.trim() whitespace (ECMAScript WhiteSpace + LineTerminators).
    // Kotlin's String.trim() would strip isWhitespace() chars but miss U+FEFF, so we
    // match the JS set explicitly.
    private val JS_SPACE =
        setOf(
            ' ', '\t', '\n', '\u000B', '\u000C', '\r', // ASCII whitespace + line terminators
            '\u00A0', '\u1680',
            '\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005', '\u2006', '\u2007',
            '\u2008', '\u2009', '\u200A', '\u2028', '\u2029', '\u202F', '\u205F',
            '\u3000', '\uFEFF',
        )

    /** Split on each JS whitespace char, keeping empty pieces (leading "" possible). */
    private fun String.split(set: Set<Char>): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        for (c in this) {
            if (c in set) {
                out.add(cur.toString()); cur.clear()
            } else cur.append(c)
        }
        // The last piece is always added, so "a b " yields ["a", "b", ""].
        out.add(cur.toString())
        return out
    }
}

/** Group a session transcript into turns (convenience over Turns.group). */
fun groupTurns(messages: List<TurnInput>): List<Turn> =
    Turns.group(messages, { it.role }, { it.text }, { it.timestamp })

/** What was said in a turn, or null. */
fun turnSaid(turn: Turn): TurnMsg? = turn.said
