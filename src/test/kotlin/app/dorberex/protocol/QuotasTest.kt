/*
 * Checks Quotas: parsing agent accounts with usage windows, sorting them and choosing the main
 * window. It also checks the status text, short quota figures, and times written in Spanish or
 * English. Time zones are passed in as functions from epoch ms to an offset in minutes, and now is
 * fixed, so every clock time below is exact.
 */
package app.dorberex.protocol

import java.time.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QuotasTest {
    /**
     * One hour in ms.
     */
    private val h = 3_600_000L
    private val now = Instant.parse("2025-07-01T12:00:00Z").toEpochMilli()
    /**
     * Offset functions in minutes: 0, and three hours behind UTC.
     */
    private val utc: (Long) -> Int = { 0 }
    private val ar: (Long) -> Int = { -180 }

    @Test fun parseSortAndShow() {
        // The input mixes well-formed accounts with entries and windows of bad shape.
        val qs = Quotas.parse(Json.parseToJsonElement("""[
          {"agent":"codex","account":"b@x","windows":[{"kind":"primary","usedPct":12.4,"windowMin":299.6}]},
          {"agent":"claude","account":"a@x","plan":"Max","at":${now - 60_000},"windows":[
            {"kind":"5h","usedPct":40,"windowMin":0.4,"resetsAt":${now + 2 * h}},{"kind":"7d","usedPct":80.5},
            {"kind":"x","usedPct":"9"},{"usedPct":3},7]},
          {"agent":"claude","account":"","windows":[]},{"account":"z"},
          {"agent":"grok","account":"c@x","agotadoHasta":${now + 26 * h}}]"""))
        // The exhausted grok account comes first.
        assertEquals(listOf("grok", "claude", "codex"), Quotas.sorted(qs, now).map { it.agent })
        val claude = qs.first { it.agent == "claude" }
        // A windowMin of 0.4 comes out as null, and the 7d window has none.
        assertEquals(listOf(null, null), claude.windows.map { it.windowMin })
        // The 7 d window at 80.5 % is shown, rounded to 81 %, rather than the 5 h window at 40 %.
        assertEquals("Max · a@x · 81 % de 7 d", Quotas.text(claude, now, tzOffsetAt = utc))
        // A window of 299.6 minutes is labelled 5 h; with no plan, only agent and account are
        // shown.
        assertEquals("Codex · b@x · 12 % de 5 h", Quotas.text(qs[0], now))
        // now plus 26 h falls the next day at 14:00 UTC.
        assertEquals("Grok · c@x · agotado hasta mañana 14:00", Quotas.text(qs.last(), now, tzOffsetAt = utc))
        assertEquals("Grok · c@x · out until tomorrow 14:00", Quotas.text(qs.last(), now, "en", utc))
        assertEquals(QuotaCuota(81, "7 d"), Quotas.cuota(claude, now))
        // An exhausted account counts as 100 % with no window label.
        assertEquals(QuotaCuota(100, null), Quotas.cuota(qs.last(), now))
    }

    @Test fun viewAgotadoStaleReset() {
        val w5 = QuotaWindow("5h", 100.0, null, now + h)
        val agot = Quota("claude", "a@x", null, listOf(w5), agotadoHasta = now + h, at = now - 12 * 60_000)
        // ar is three hours behind, so the reset at 13:00 UTC shows as 10:00.
        val v = Quotas.view(agot, now, tzOffsetAt = ar)
        assertEquals("Claude · a@x · agotado hasta 10:00 · hace 12 min", v.text)
        assertEquals("Claude · a@x · agotado hasta 10:00", v.bodyText)
        // Data 12 minutes old is stale, and an exhausted view has no pct.
        assertTrue(v.agotado && v.stale); assertNull(v.pct)
        assertEquals("Claude · a@x · out · 12 min ago", Quotas.text(agot, now, "en"))
        // The label comes from the 5h window's kind.
        assertEquals(QuotaCuota(100, "5 h"), Quotas.cuota(agot, now))
        // Pasado agotadoHasta vuelve la ventana principal, con su reinicio; a FRESH_MS justos ya es vieja.
        val back = agot.copy(agotadoHasta = now - 1, windows = listOf(w5.copy(usedPct = 30.0)), at = now - Quotas.FRESH_MS)
        val b = Quotas.view(back, now, tzOffsetAt = ar)
        // At exactly FRESH_MS the text reads hace 10 min, and the data counts as stale.
        assertEquals("Claude · a@x · 30 % de 5 h · se reinicia 10:00 · hace 10 min", b.text)
        assertEquals(30 to "5 h", b.pct to b.windowLabel)
        // One ms fresher, the data is not stale.
        assertFalse(Quotas.view(back.copy(at = now - Quotas.FRESH_MS + 1), now).stale)
        // Todas las ventanas ya reiniciadas: sin porcentaje ni «hace», aunque el dato sea viejo.
        val reset = back.copy(windows = listOf(w5.copy(resetsAt = now)), at = now - 5 * h)
        // resetsAt equal to now counts as already reset.
        val r = Quotas.view(reset, now)
        assertEquals("Claude · a@x · se reinició, sin dato nuevo", r.text)
        assertFalse(r.stale); assertNull(r.agoText)
        // There is no figure once every window has reset.
        assertNull(Quotas.cuota(reset, now))
        // With no windows, only agent and account remain.
        assertEquals("Claude · a@x", Quotas.text(reset.copy(windows = emptyList()), now))
    }

    @Test fun mainWindowAndTimes() {
        val q = Quota("claude", "a", null, listOf(QuotaWindow("7d", 50.0, null, null), QuotaWindow("primary", 50.0, 90, null),
            QuotaWindow("5h", 50.0, null, null), QuotaWindow("secondary", 99.0, null, now)))
        // primary is chosen and its windowMin of 90 is labelled 90 min; secondary has already
        // reset at now.
        assertEquals("90 min", Quotas.windowLabel(Quotas.main(q, now)))
        // Percentages are clamped to the range 0 to 100.
        assertEquals(0 to 100, Quotas.pct(-3.0) to Quotas.pct(140.0))
        // A time earlier the same day shows the time only.
        assertEquals("07:00", Quotas.whenText(now - 5 * h, now, utc))
        // A time on the next local day shows mañana and the time.
        assertEquals("mañana 01:00", Quotas.whenText(now + 13 * h, now, utc))
        // Further away, day and month are shown, or month name and day in English.
        assertEquals("04/07", Quotas.whenText(now + 72 * h, now, utc))
        assertEquals("Jul 4", Quotas.whenText(now + 72 * h, now, utc, "en"))
        val dec = Instant.parse("2025-12-31T12:00:00Z").toEpochMilli()
        // Across the year end, the format is still day/month.
        assertEquals("02/01", Quotas.whenText(dec + 48 * h, dec, utc))
        assertEquals("Feb 29", Quotas.whenText(Instant.parse("2028-02-29T12:00:00Z").toEpochMilli(), dec, utc, "en"))
        // 01:00 UTC the next day is 22:00 in ar, still the same local day, so there is no mañana.
        assertEquals("22:00", Quotas.whenText(Instant.parse("2025-07-02T01:00:00Z").toEpochMilli(), now, ar))
        // Negative ages read as 0 min.
        assertEquals("hace 0 min", Quotas.ago(-5))
        assertEquals("hace 3 h", Quotas.ago(3 * h))
        // 50 hours rounds down to 2 days.
        assertEquals("2 d ago", Quotas.ago(50 * h, "en"))
    }
}
