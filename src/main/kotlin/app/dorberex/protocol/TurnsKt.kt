@file:JvmName("TurnsKt")

package app.dorberex.protocol

/** Group a session transcript into turns (convenience over Turns.group). */
fun groupTurns(messages: List<TurnInput>): List<Turn> =
    Turns.group(messages, { it.role }, { it.text }, { it.timestamp })

/** What was said in a turn, or null. */
fun turnSaid(turn: Turn): TurnMsg? = turn.said
