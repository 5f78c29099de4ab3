/*
 * Checks how Hijos turns a session's JSON list into Hijo entries, decides which entries stay
 * current against a fixed clock, and builds a titled, ordered view and its spoken text. Hijos.of
 * parses the list. Hijos.vigente judges one entry by its state and age. Hijos.view filters with
 * vigente, sorts and counts the result, and returns null when nothing is left. Hijos.spoken reads
 * a view with or without its lines.
 */
package app.dorberex.protocol

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HijosTest {
    /**
     * Fixed current time in epoch ms, so every since and at below has a known age.
     */
    private val now = Instant.parse("2025-07-01T12:00:00Z").toEpochMilli()
    private val min = 60_000L

    @Test fun sessionToTreeAndVoice() {
        val hs = Hijos.of(Json.parseToJsonElement("""{"hijos":[
          {"id":"a","type":"Explore","state":"working","since":"2025-07-01T11:50:00Z"},
          {"id":"b","state":"done","since":"2025-07-01T11:55:00Z","at":"ayer"},
          {"id":"c","type":"Plan","state":"permission","since":"2025-07-01T11:59:00Z"},
          {"id":"d","state":"waiting"},{"state":"working"},{"id":"","state":"working"},
          {"id":"e","type":"Viejo","state":"done","since":"2025-07-01T11:00:00Z"}]}""").jsonObject)
        // Entries with no id or an empty id are dropped, and so is d. The hour-old e is still
        // parsed here.
        assertEquals(listOf("a", "b", "c", "e"), hs.map { it.id })
        // An at that is not a timestamp becomes null, and the entry is still kept.
        assertNull(hs[1].atMs)
        val v = Hijos.view(hs, now)!!
        // e is no longer current, so the view counts three: one working, one asking permission and
        // one done.
        assertEquals("⑂ 3 subagentes · 1 trabajando · 1 pide permiso", v.title)
        // With lines, permission comes first, then working, then done. b has no type, so it is
        // read as subagente.
        assertEquals("3 subagentes, 1 trabajando, 1 pide permiso: Plan, pide permiso; Explore, trabajando; subagente, terminó.",
            Hijos.spoken(v, true))
        assertEquals("3 subagentes, 1 trabajando, 1 pide permiso.", Hijos.spoken(v, false))
        // When hijos is an object rather than an array, the result is an empty list.
        assertEquals(emptyList<Hijo>(), Hijos.of(Json.parseToJsonElement("""{"hijos":{}}""").jsonObject))
    }

    @Test fun vigenciaAndOrder() {
        fun h(id: String, state: String, since: Long?, at: Long? = null) = Hijo(id, id, state, since, at)
        assertTrue(Hijos.vigente(h("d", "done", now - Hijos.DONE_MS + 1), now))
        assertFalse(Hijos.vigente(h("d", "done", now - Hijos.DONE_MS), now))
        // The at of 44 minutes ago keeps this working entry current, although its since is 120
        // minutes old.
        assertTrue(Hijos.vigente(h("w", "working", now - 120 * min, now - 44 * min), now))
        assertFalse(Hijos.vigente(h("w", "permission", now - Hijos.STALE_MS), now))
        // An entry with no since is kept.
        assertTrue(Hijos.vigente(h("x", "done", null), now))
        val v = Hijos.view(listOf(h("d1", "done", now), h("w1", "working", now), h("p1", "permission", now),
            h("w2", "working", now), h("p2", "permission", now), h("d2", "done", now), h("viejo", "working", now - Hijos.STALE_MS)), now)!!
        // Lines are grouped as permission, working, done, keeping input order inside each group.
        // viejo has been filtered out.
        assertEquals(listOf("p1", "p2", "w1", "w2", "d1", "d2"), v.lines.map { it.type })
        assertEquals(listOf("◆", "◆", "●", "●", "✓", "✓"), v.lines.map { it.mark })
        assertEquals("⑂ 6 subagentes · 2 trabajando · 2 piden permiso", v.title)
        // With nothing working or asking permission, the title shows only the total, in the
        // singular.
        assertEquals("⑂ 1 subagente", Hijos.view(listOf(h("d", "done", now)), now)?.title)
        // When no entry is current, view returns null.
        assertNull(Hijos.view(listOf(h("viejo", "done", now - Hijos.DONE_MS)), now))
    }
}
