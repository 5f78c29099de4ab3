/*
 * Checks how groupTurns folds sample Spanish transcripts into turns, and how ResultSheet builds a
 * summary sheet and display strings from them. Each test builds TurnInput lists with the u and a
 * helpers and groups them. It then asserts on the sheet's ask, last reply, previous summaries and
 * after-notes, and finally on the standalone formatters for tokens, cost, clock, age, clipping and
 * state.
 */
package app.dorberex.protocol

import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TurnsTest {
    /**
     * The optional second value of u is the timestamp that later shows up as the second field of a
     * TurnNote; a never sets one.
     */
    private fun u(t: String, ts: String? = null) = TurnInput("user", t, ts)
    private fun a(t: String) = TurnInput("assistant", t)

    @Test fun transcriptToSheet() {
        val turns = groupTurns(listOf(u("arreglá el login y corré los tests", "t1"), a("Miro."), a("Listo: pasan."),
            u("ahora documentá el cambio en el README", "t2"), a("Hecho.")))
        val s = ResultSheet.sheet(turns, "arreglá el login y corré los tests")
        assertEquals("ahora documentá el cambio en el README", s.ask)
        assertEquals("Hecho.", turnSaid(s.last!!)?.text)
        // Earlier turns are summarized as ask → last reply, so «Miro.» is left out and earlier
        // counts it as one message before.
        assertEquals(listOf("arreglá el login y corré los tests → Listo: pasan."), s.previous.map { ResultSheet.summary(it) })
        assertEquals("y 1 mensaje antes", ResultSheet.earlier(turns[0]))
        assertNull(ResultSheet.after(s.after))
    }

    @Test fun interruptConfirmAndNoise() {
        val turns = groupTurns(listOf(
            a("Hola, ¿en qué te ayudo?"),
            u("<command-name>/clear</command-name>"),
            u("revisá por qué falla el deploy de staging", "t1"), a("Empiezo."),
            u("  [Request interrupted by user]  ", "t2"), u("dale, seguí", "t3"), a("Sigo."),
        ))
        // The leading greeting forms a turn with no ask, and the /clear command line opens none.
        // The interrupt marker and «dale, seguí» stay inside the staging turn as after-notes
        // rather than starting new turns.
        assertEquals(2, turns.size)
        assertNull(turns[0].ask); assertFalse(turns[0].weak)
        val t = turns[1]
        assertEquals("revisá por qué falla el deploy de staging", t.ask?.text)
        assertEquals(listOf("Empiezo.", "Sigo."), t.replies.map { it.text })
        assertEquals("después: ⏹ interrumpido · «dale, seguí»", ResultSheet.after(t.after))
        // Sin turno abierto, una confirmación abre un turno débil.
        val w = groupTurns(listOf(u("sí"), a("Ok."))).single()
        assertTrue(w.weak); assertEquals("sí", w.ask?.text)
        // Three words still count as a short confirm despite the surrounding spaces, the comma and
        // the trailing BOM; four words, a line break or one very long word do not.
        assertTrue(Turns.isShortConfirm(" sí, dale nomás\uFEFF"))
        assertFalse(Turns.isShortConfirm("sí dale nomás ya"))
        assertFalse(Turns.isShortConfirm("sí\ndale"))
        assertFalse(Turns.isShortConfirm("supercalifragilisticoespialidoso"))
    }

    @Test fun sheetWithWeakLastTurn() {
        val turns = groupTurns(listOf(u("[Request interrupted by user]", "t1"), a("Paré.")))
        // The third argument, trimmed, becomes the ask because the last turn holds only an
        // interrupt; without it, the second argument is used instead.
        val s = ResultSheet.sheet(turns, "armá el changelog", " pasá los tests a JUnit 5 ")
        assertEquals("pasá los tests a JUnit 5", s.ask)
        assertEquals(listOf(TurnNote("[Request interrupted by user]", "t1", true)), s.after)
        assertEquals("después: ⏹ interrumpido", ResultSheet.after(s.after))
        assertEquals("armá el changelog", ResultSheet.sheet(turns, "armá el changelog").ask)
        val ok = groupTurns(listOf(u("ok"), a("Bien.")))
        // A lone «ok» turn is reported as a non-interrupt after-note with no timestamp, while with
        // a null fallback it becomes the ask itself.
        assertEquals(listOf(TurnNote("ok", null, false)), ResultSheet.sheet(ok, "primero").after)
        assertEquals("ok", ResultSheet.sheet(ok, null).ask)
        assertTrue(ResultSheet.sheet(emptyList(), " ").empty)
    }

    @Test fun sheetTexts() {
        // 4 600 000 prints as 4,6M and the cost uses Spanish separators. 999 500 rounds up to 1M
        // while 999 499 stays 999k, and a zero cost drops the price part.
        assertEquals("Total de la sesión: 4,6M tokens · ≈ US$1.234,56 a precio de API", ResultSheet.footer(4_600_000, 1234.56))
        assertEquals("Total de la sesión: 1M tokens", ResultSheet.footer(999_500, 0.0))
        assertEquals("999k", ResultSheet.tokens(999_499))
        // With no tokens and no cost there is no footer at all.
        assertNull(ResultSheet.footer(0, null))
        val now = Instant.parse("2025-07-01T00:40:00Z").toEpochMilli()
        val ar = -3 * 3_600_000L
        // 00:40 UTC at −3 h shows as 21:40, while an instant a month earlier shows as the day and
        // the abbreviated month.
        assertEquals("21:40", ResultSheet.clock(now, ar, now))
        assertEquals("1 jun.", ResultSheet.clock(Instant.parse("2025-06-01T12:00:00Z").toEpochMilli(), ar, now))
        // 90 minutes rounds down to «hace 1 h», and 30 hours reads «ayer».
        assertEquals("hace 1 h", ResultSheet.ago(now - 90 * 60_000, now))
        assertEquals("ayer", ResultSheet.ago(now - 30 * 3_600_000L, now))
        val lines = (1..10).joinToString("\n") { "línea $it" }
        assertNull(ResultSheet.clip("corto"))
        // Ten lines clip to eight plus an ellipsis. Inside a fence, seven content lines are kept
        // and the fence is closed again, and a short text gives null.
        assertEquals((1..8).joinToString("\n") { "línea $it" } + "…", ResultSheet.clip(lines))
        assertEquals("```kotlin\n" + (1..7).joinToString("\n") { "línea $it" } + "\n```", ResultSheet.clip("```kotlin\n$lines\n```"))
        // The heading marks, backticks and bold are stripped, and the code block is skipped.
        assertEquals("pedí x y y", ResultSheet.lastLine("## pedí `x` y **y**\n```\ncódigo\n```"))
        assertEquals(ResultState.Question, ResultSheet.stateOf("permission", "elicitation", null))
        assertEquals("● Trabajando hace 4 min · «borrador docs»",
            ResultSheet.state(ResultSheet.stateOf("working", null, "tmux"), "hace 4 min", "borrador **docs**"))
    }
}
