/*
 * Covers the quick review flow: choosing which sessions can review another session's work and why
 * the others cannot, sending the kickoff message under a grant, reusing a live grant for a further
 * request, and the step card that follows a request until the answer arrives. Sessions are built
 * as JSON through EncargoQuick.sessionJson, and grants and items through the EncargoApp parsers.
 * The Run helper wires fake step callbacks that record the text that would have been sent.
 */
package app.dorberex.protocol

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EncargoQuickTest {
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject
    /**
     * Every fixture repo shares one URL unless one is passed, varies only by commit, and is always
     * dirty.
     */
    private fun git(commit: String, url: String = "git@h:org/r.git") =
        obj("""{"url":"$url","branch":"main","commit":"$commit","dirty":true}""")
    /**
     * The two booleans passed to sessionJson are fixed as true and false for every fixture.
     */
    private fun ses(id: String, cwd: String, git: JsonObject?, live: String?, ts: String, agent: String = "claude",
                    agentId: String = "a1", access: String? = null, control: String? = "tmux") =
        EncargoQuick.sessionJson(agentId, id, agent, cwd, git, live, true, false, access, control, ts)

    private val originGit = git("c1")
    private val origin = ses("s0", "/home/u/r", originGit, "waiting", "00")

    // Permiso de s0 hacia s1: 5 pedidos hasta las 10:30 (UTC).
    private fun grant(used: Int = 0, state: String = "active") = EncargoApp.grant(obj("""{"hash":"h1","state":"$state",
        "from":{"agentId":"a1","sessionId":"s0"},"targets":[{"sessionId":"s1"}],"max":5,"used":$used,"exp":37800000}"""))!!
    private val delim = EncargoQuick.delimiter(byteArrayOf(1, 2, 0xab.toByte(), 4, 9))

    @Test
    fun `choose ranks who can review and says why the rest cannot`() {
        // Nine sessions, including the origin itself; each one differs from the origin in a single
        // way so that it lands in a known bucket.
        val s = listOf(
            origin,
            ses("s7", "/home/u/r", null, "waiting", "02", access = "bypass"),
            ses("s2", "/home/u/r2", git("c1"), "waiting", "10", control = null),
            ses("s8", "/home/u/r", git("c1"), "waiting", "30", agentId = "a2"),
            ses("s3", "/home/u/r3", git("c0"), "working", "20"),
            ses("s1", "/home/u/r/", null, "waiting", "05", agent = "codex"),
            ses("s6", "/home/u/r", null, null, "03"),
            ses("s4", "/home/u/otro", git("c1", "git@h:org/otro.git"), "waiting", "40"),
            ses("s5", "/home/u/r", null, "waiting", "50", agent = "antigravity"),
        )
        // The last lambda reports "off" for agent a2, which marks s8 as not accepting requests.
        val c = EncargoQuick.choose(s, origin, { it }) { if (Encargo.s(it, "agentId") == "a2") "off" else null }
        fun ids(l: List<QuickCand<JsonObject>>) = l.map { Encargo.s(it.session, "sessionId") }
        // Only s1 and s2 are ready, and s1 ranks first. The origin, s4 (another repository) and s5
        // (agent antigravity) appear in neither list.
        assertEquals(listOf("s1", "s2"), ids(c.listos))
        assertEquals(c.listos[0], c.pick)
        assertEquals(listOf("s3", "s6", "s7", "s8"), ids(c.resto))
        // The reasons match s3 working, s6 with no live state, s7 running with access "bypass",
        // and s8 turned off.
        assertEquals(listOf("trabajando, probá cuando termine", Encargo.texto("sinHooks"), "corre sin pedir permisos",
            "no recibe encargos"), c.resto.map(EncargoQuick::restReason))
        // La misma ruta en otro servidor es otra copia, no la misma carpeta.
        assertEquals(listOf("misma-carpeta", "otra-copia", "atrasado", "otra-copia"),
            (c.listos + c.resto[0] + c.resto[3]).map { it.relacion.tipo })
        assertEquals("libre · misma carpeta", EncargoQuick.chipSub(c.pick!!))
        // Only the other copy reports unpushed work relative to the origin's git.
        assertEquals(listOf(false, true), c.listos.map { EncargoQuick.unpushed(it.relacion, originGit) })
        // For the session that is behind, the request text asks it to fetch the origin's branch
        // and commit.
        assertTrue("git fetch (rama main, commit c1)" in EncargoQuick.ask(c.resto[0].relacion, originGit))
        assertTrue(EncargoQuick.offered("claude", "waiting", "tmux", true, false, QuickGate.Ok, true, false))
        // Only the agent name differs between these two calls.
        assertFalse(EncargoQuick.offered("antigravity", "waiting", "tmux", true, false, QuickGate.Ok, true, false))
    }

    /**
     * g throws by default, so a case that reaches the grant step has to supply one. sent records
     * every text handed to the send callback by either step set.
     */
    private class Run(
        val originFree: Boolean = true, val stillFree: Boolean = true,
        val g: suspend () -> EncargoGrant = { throw IllegalStateException() },
        val iniciar: (suspend () -> InicioResult)? = null,
    ) {
        val sent = mutableListOf<String>()
        // stillFree and originFree feed the two busy checks, one for the target and one for the
        // origin.
        val steps = QuickSteps({ false }, {}, null, { stillFree }, { originFree }, { g() }, { sent += it }, iniciar)
        val again = AgainSteps({ false }, {}, { g() }, { stillFree }, { originFree }, { sent += it!! })
    }

    /**
     * The default request has surrounding spaces; the expected kickoff shows it trimmed to "Revisá
     * el login".
     */
    private fun run(r: Run, pedido: String = "  Revisá el login  ", shown: String? = null) = runBlocking {
        EncargoQuick.run(r.steps, "s1", "codex", "web", pedido, 5, delim, "claude", shown) { EncargoApp.hhmm(it, 0) }
    }

    @Test
    fun `run sends the kickoff, or stops and says why`() {
        // The delimiter built from these bytes is pinned to FIN_0102ab04, and the later heredoc
        // and rejection checks depend on that exact text.
        assertEquals("FIN_0102ab04", delim)
        val g = grant()
        val ok = Run(g = { g })
        // The preview is built from the same inputs that run uses, so run can compare what was
        // shown with what it would send.
        val preview = EncargoQuick.sheetKickoff(false, "s1", "codex", "web", null, null, "Revisá el login",
            0, 0, 5, delim, "claude").first!!
        val r = run(ok, shown = preview) as QuickResult.Sent
        assertEquals(g, r.grant)
        assertEquals(listOf(r.text), ok.sent)
        assertTrue(r.text.contains("Codex · web") && r.text.contains(
            "(permiso hasta las 10:30, 5 pedidos como mucho). Corré:\n" +
                "dorberex encargar s1 <<'FIN_0102ab04'\nRevisá el login\nFIN_0102ab04\n"), r.text)
        assertTrue(EncargoQuick.isKickoff(r.text))
        assertFalse(EncargoQuick.isKickoff("Revisá el login"))
        // A change in the request count is not treated as a difference in the hour only.
        assertFalse(EncargoQuick.sameButHour(preview, r.text.replace("5 pedidos", "4 pedidos")))

        // When the origin is busy, nothing is sent.
        val busy = Run(originFree = false, g = { g })
        assertEquals(QuickResult.Stopped("Claude está ocupado: probá cuando termine.", "ocupado"), run(busy))
        assertEquals(emptyList<String>(), busy.sent)
        // When the target has started working, run stops with the "busy" code.
        assertEquals(QuickResult.Stopped("Codex se puso a trabajar: no se mandó nada. Probá cuando termine.", "busy"),
            run(Run(stillFree = false, g = { g })))
        // The message and code of an EncargoException pass through into Stopped.
        assertEquals(QuickResult.Stopped("cancelado", "canceled"),
            run(Run(g = { throw EncargoException("cancelado", "canceled") })))
        assertEquals(QuickResult.Stopped("Falta el pedido."), run(ok, " \n "))
        // A request containing the delimiter line is rejected before any grant is asked for.
        assertEquals(QuickResult.Stopped("El pedido no puede tener FIN_0102ab04."), run(ok, "x\nFIN_0102ab04\ny"))
        // A preview that shows a different count makes run return NotSent with MISMATCH and empty
        // text, while still keeping the grant.
        assertEquals(QuickResult.NotSent(g, "", EncargoQuick.MISMATCH), run(ok, shown = preview.replace("5 pedidos", "3 pedidos")))
        // An iniciar result with code "ocupado" gives the origin-busy message, and its text "t" is
        // kept.
        assertEquals(QuickResult.NotSent(g, "t", "Claude está ocupado: probá cuando termine."),
            run(Run(iniciar = { InicioResult(g, "t", "ocupado") })))
    }

    @Test
    fun `again reuses a live grant with what is left of it`() {
        // 4 of 5 requests used leaves 1, which the expected kickoff shows as "1 pedidos".
        val g4 = grant(used = 4)
        val ok = Run(g = { g4 })
        val r = runBlocking {
            EncargoQuick.again(ok.again, "s1", "codex", "web", "Y ahora los tests", delim, "claude", { 0L }) { "10:30" }
        } as QuickResult.Sent
        assertTrue("(permiso hasta las 10:30, 1 pedidos como mucho). Corré:" in r.text)
        assertEquals(listOf(r.text), ok.sent)
        // A revoked grant stops the request without sending anything.
        assertEquals(QuickResult.Stopped("El permiso ya no está: no se mandó nada.", "vencido"), runBlocking {
            EncargoQuick.again(Run(g = { grant(state = "revoked") }).again, "s1", "codex", "web", "x", delim, "claude", { 0L }) { "" }
        })
        // At exactly exp (37,800,000 ms) the grant already counts as expired.
        assertEquals("El permiso venció: no se mandó nada.", EncargoQuick.againProblem(g4, "s1", 37_800_000))
        assertEquals("El permiso ya no tiene pedidos: no se mandó nada.", EncargoQuick.againProblem(grant(5), "s1", 0))
        // A target that is not in the grant reads as a grant that no longer exists.
        assertEquals("El permiso ya no está: no se mandó nada.", EncargoQuick.againProblem(g4, "s9", 0))
        assertNull(EncargoQuick.againProblem(g4, "s1", 0))
    }

    @Test
    fun `follow walks the steps from the pedido to the answer`() {
        // Follows request r… from s0 to target s1 under grant h1.
        val f = QuickFollow("a1", "s0", "h1", 0, "s1", "codex", "web", "k")
        val g = grant()
        fun item(state: String, extra: String = "") = EncargoApp.item(obj("""{"ref":"r1","grantHash":"h1","state":"$state",
            "from":{"agentId":"a1","sessionId":"s0"},"to":{"agentId":"a1","sessionId":"s1"},"sentAt":60000$extra}"""))!!
        fun steps(c: FollowCard) = c.steps.map { it.mark to it.text }

        // While the origin waits for permission, a command that is this kickoff gives an Accept
        // action; the command below that is not gives SeeOrigin.
        val ask = EncargoQuick.follow(f, "claude", "permission", 0, null, g, 1000, 0,
            "Bash: dorberex encargar s1 <<'FIN_0102ab04'", null)
        assertEquals(StepAction.Accept, ask.steps[1].action)
        assertEquals(StepAction.SeeOrigin, EncargoQuick.follow(f, "claude", "permission", 0, null, g, 1000, 0,
            "rm -rf build", listOf("rm", "-rf", "build")).steps[1].action)
        // A revoked grant ends the card after the first step and marks it as over.
        val cut = EncargoQuick.follow(f, "claude", "waiting", 0, null, grant(state = "revoked"), 1000, 0)
        assertEquals(listOf(StepMark.Done to "Le pediste la revisión · 00:00", StepMark.End to "Lo cortaste."), steps(cut))
        assertTrue(cut.over)

        // sentAt and takenAt of 60,000 ms show as 00:01; with now at 125,000 ms, the 65 s elapsed
        // show as "hace 1:05".
        val working = item("working", ""","takenAt":60000""")
        val book = EncargoBook(items = mapOf("r1" to working))
        assertEquals(working, EncargoQuick.itemOf(f, book))
        assertEquals(listOf(StepMark.Done to "Claude se lo pasó a Codex · 00:01",
            StepMark.Now to "Codex está revisando · hace 1:05", StepMark.Wait to "Te llega la revisión acá"),
            steps(EncargoQuick.follow(f, "claude", "waiting", 0, working, g, 125_000, 0)).drop(1))
        // An item in state not-taken turns the third step into the notice that the target was not
        // alerted.
        assertEquals(StepMark.Wait to Encargo.texto("noAviso", mapOf("destino" to "codex")),
            steps(EncargoQuick.follow(f, "claude", "waiting", 0, item("not-taken"), g, 125_000, 0))[2])

        // doneAt 200,000 ms is 3 min 20 s, shown as 00:03; a done item makes the card both over
        // and folded.
        val done = EncargoQuick.follow(f, "claude", "waiting", 210_000, item("done", ""","doneAt":200000"""), g, 220_000, 0)
        assertEquals(StepMark.Done to "Claude te cuenta lo que encontró en «Lo que dijo».", steps(done).last())
        assertTrue(done.over && done.folded)
        assertEquals("Revisión de Codex · respondió 00:03", done.foldedTitle)
    }
}
