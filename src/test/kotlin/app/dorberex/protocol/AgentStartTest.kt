/*
 * Exercises the agent-start helpers: parsing agent status and folder listings, building start
 * parameters, following a started agent until its session appears, it closes or it expires, and
 * the text of the agent-update banner. The private `follow` helper runs AgentStart.follow against
 * a queue of canned replies and a scripted clock, so every outcome can be reached without real
 * waiting. It returns the outcome together with the number of calls made.
 */
package app.dorberex.protocol

import app.dorberex.protocol.AgentStart.Outcome
import app.dorberex.protocol.AgentStart.Phase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgentStartTest {
    private fun j(s: String) = Json.parseToJsonElement(s)

    /** `follow` sobre respuestas en cola (un Throwable se lanza) y un reloj con lecturas dadas. */
    private fun follow(vararg answers: Any, times: List<Long> = listOf(0), known: Set<String> = emptySet(),
                       progress: MutableList<StartProgress?> = mutableListOf()): Pair<Outcome, Int> = runBlocking {
        // Each call takes the next queued answer, so a case must queue an answer for every call it
        // expects. The clock keeps returning its last reading once one is left, so times = [0,
        // TTL_MS + 1] reads 0 once and TTL_MS + 1 from then on.
        val q = ArrayDeque(answers.toList()); val clock = ArrayDeque(times); var calls = 0
        // calls is incremented before the answer is taken, so a call that throws is still counted.
        val out = AgentStart.follow("luna", call = { calls++; when (val a = q.removeFirst()) { is Throwable -> throw a; else -> j(a as String) } },
            known = { it in known }, reload = {}, onProgress = { progress += it }, startedAt = 0,
            now = { if (clock.size > 1) clock.removeFirst() else clock.first() }, sleep = {})
        out to calls
    }

    @Test fun startAndFollow() {
        // The expected result keeps two of the four entries: the one without an id and the bare
        // number 7 are left out, and aider has no name, so its id is used as the name.
        val agents = AgentStart.parseStatus(j("""{"agents":[{"id":"claude","name":"Claude Code","installed":true,"account":"a@x"},
            {"id":"aider","installed":true,"account":"no","prompt":false},{"name":"sin id"},7]}"""))
        assertEquals(listOf("Claude Code", "aider"), agents.map { it.name })
        assertEquals(listOf(true, false), agents.map { it.ready })
        assertEquals(j("""{"agent":"claude","cwd":"~/repos/x","prompt":"corré los tests"}"""), AgentStart.params(agents[0], " ~/repos/x ", "corré los tests"))
        // For the second agent, a blank folder falls back to ~/dorberex-hola and the prompt is
        // left out of the parameters.
        assertEquals(j("""{"agent":"aider","cwd":"~/dorberex-hola"}"""), AgentStart.params(agents[1], "  ", "hola"))
        val st = AgentStart.parseStarted(j("""{"ref":"luna","agent":"claude","cwd":"/home/ana/repos/x","created":true}"""))
        // The label is the agent id plus the last segment of the path, so /home/ana/repos/x gives
        // "claude · x".
        assertEquals("claude · x", AgentStart.label(st.agent, st.cwd))
        // The three replies go from no session, to session s9 that is not yet known, to a listed
        // reply; reload adds s9 to the known set, which lets the third poll return Found.
        val polls = ArrayDeque(listOf("""{"ref":"luna","alive":true}""", """{"ref":"luna","sessionId":"s9","alive":true}""",
            """{"ref":"luna","alive":true,"listed":true}"""))
        val sent = mutableListOf<JsonObject>(); val sessions = mutableSetOf<String>(); val progress = mutableListOf<StartProgress?>()
        val out = runBlocking {
            AgentStart.follow(st.ref, call = { sent += it; j(polls.removeFirst()) }, known = { it in sessions },
                reload = { sessions += "s9" }, onProgress = { progress += it }, startedAt = 0, now = { 0 }, sleep = {})
        }
        assertEquals(Outcome.Found("s9"), out)
        // Every poll sends the same ref request for "luna".
        assertEquals(List(3) { AgentStart.ref("luna") }, sent)
        assertEquals(listOf(null, "s9"), progress.map { it?.sessionId })
    }

    @Test fun followFoundClosedExpired() {
        // A known session id is returned as Found after a single call, even though the reply says
        // alive is false.
        assertEquals(Outcome.Found("s1") to 1, follow("""{"sessionId":"s1","alive":false}""", known = setOf("s1")))
        val progress = mutableListOf<StartProgress?>()
        // A RuntimeException on the first poll does not end the follow; the second reply, with
        // alive false, ends it as Closed after 2 calls, and only one progress value (null) is
        // reported.
        assertEquals(Outcome.Closed to 2, follow(RuntimeException("timeout"), """{"ref":"luna","alive":false}""", progress = progress))
        assertEquals(listOf<StartProgress?>(null), progress)
        // An RpcException saying the agent cannot be found ends the follow as Closed right away.
        assertEquals(Outcome.Closed to 1, follow(RpcException("no encuentro ese agente: luna")))
        // The clock reads 0 for the first poll and then TTL_MS + 1, so the follow expires after
        // one alive reply.
        assertEquals(Outcome.Expired to 1, follow("""{"alive":true}""", times = listOf(0, AgentStart.TTL_MS + 1)))
        // With the clock already past TTL_MS at the start, it expires without making any call.
        assertEquals(Outcome.Expired to 0, follow(times = listOf(AgentStart.TTL_MS + 1)))
        // Exactly TTL_MS is not yet expired, so a second poll happens and its alive:false reply
        // gives Closed.
        assertEquals(Outcome.Closed to 2, follow("""{"alive":true}""", """{"alive":false}""", times = listOf(0, AgentStart.TTL_MS)))
        // Cancellation is rethrown instead of being turned into an outcome.
        assertThrows(CancellationException::class.java) { follow(CancellationException("cancelado")) }
        // parseStarted without a ref throws RpcException.
        assertThrows(RpcException::class.java) { AgentStart.parseStarted(j("""{"agent":"claude"}""")) }
    }

    @Test fun foldersAndStrip() {
        // The expected result keeps only "src": the hidden .git, the file, the nameless entry and
        // the bare string are dropped, and a missing path becomes "~".
        val (path, dirs) = AgentStart.parseDirs(j("""{"entries":[{"name":"src","type":"dir"},{"name":".git","type":"dir"},
            {"name":"a.txt","type":"file"},{"type":"dir"},"x"]}"""))
        assertEquals("~" to listOf("src"), path to dirs)
        val many = (1..250).joinToString(",") { """{"name":"d$it","type":"dir"}""" }
        // 250 folder entries are cut down to 200.
        assertEquals(200, AgentStart.parseDirs(j("""{"path":"/srv","entries":[$many]}""")).second.size)
        // The parent of "/home" is "/", "/" has no parent, and a trailing slash is ignored.
        assertEquals(listOf("/", null, "/home/ana"), listOf(AgentStart.parent("/home"), AgentStart.parent("/"), AgentStart.parent("/home/ana/x/")))
        // /Users/ana and /home/ana are shortened to ~, but /homes/ana is left as it is.
        assertEquals(listOf("~/x", "~", "/homes/ana"), listOf("/Users/ana/x", "/home/ana", "/homes/ana").map(AgentStart::homeShort))
        // The blank path is dropped and duplicates are merged; /a (seen at 7) comes before /b
        // (seen at 5).
        assertEquals(listOf("/a", "/b"), AgentStart.recentFolders(listOf("/a" to 1L, " " to 9L, "/b" to 5L, "/a" to 7L)))
        assertEquals("~/x", AgentStart.defaultFolder(listOf("/home/ana/x")))
        assertEquals("~/dorberex-hola", AgentStart.defaultFolder(emptyList()))
        // The expected phases show the boundary: 6,000 ms is still Waiting and 6,001 ms is
        // FirstMessage. With the first flag set it stays Waiting even at 60,000 ms, and with both
        // flags set it is Closed.
        assertEquals(listOf(Phase.Waiting, Phase.FirstMessage, Phase.Waiting, Phase.Closed),
            listOf(AgentStart.phase(6_000, false, false), AgentStart.phase(6_001, false, false),
                AgentStart.phase(60_000, true, false), AgentStart.phase(0, true, true)))
        assertEquals("El agente se cerró antes de que apareciera la sesión.", AgentStart.strip(Phase.Closed, null, "mac").second)
        // late needs both conditions: past LATE_MS and the second flag false.
        assertTrue(AgentStart.late(AgentStart.LATE_MS + 1, false)); assertFalse(AgentStart.late(AgentStart.LATE_MS + 1, true))
        assertEquals("Agente nuevo", AgentStart.label("claude", ""))
        // The surrounding spaces do not count toward PROMPT_MAX, so a prompt of exactly PROMPT_MAX
        // characters is accepted.
        assertNull(AgentStart.promptError(" " + "x".repeat(AgentStart.PROMPT_MAX) + " "))
    }

    @Test fun updateBanner() {
        val info = AgentUpdate.of(j("""{"agentUpdate":{"from":"2.0.1","to":"2.1.0","restart":true}}""").jsonObject)
        val v = AgentUpdate.view(info, "tmux", "idle")!!
        assertEquals("Hay una versión nueva de Claude (2.0.1 → 2.1.0)", AgentUpdate.title("Claude", v))
        assertEquals("Reiniciar lo cierra y lo abre de nuevo en la misma terminal, con la misma conversación.", AgentUpdate.hint(v))
        // No banner is shown when control is "outside", or when control is null while the agent is
        // working.
        assertNull(AgentUpdate.view(info, "outside", "idle"))
        assertNull(AgentUpdate.view(info, null, "working"))
        assertEquals("Está trabajando: vas a poder reiniciarlo cuando termine.", AgentUpdate.hint(AgentUpdate.view(info, "tmux", "permission")!!))
        assertEquals("Cerralo y abrilo de nuevo para usarla.", AgentUpdate.hint(AgentUpdate.view(info, "tmux", null, canAct = false)!!))
        // A blank "from" becomes null, and a non-boolean "restart" becomes false.
        val bare = AgentUpdate.of(j("""{"agentUpdate":{"from":"","to":"2.1.0","restart":"sí"}}""").jsonObject)
        assertEquals(AgentUpdateInfo(null, "2.1.0", false), bare)
        assertEquals("Hay una versión nueva de Codex (2.1.0)", AgentUpdate.title("Codex", AgentUpdate.view(bare, "tmux", null)!!))
        // Non-string versions are read as null rather than failing.
        assertEquals(AgentUpdateInfo(null, null, false), AgentUpdate.of(j("""{"agentUpdate":{"from":{"v":1},"restart":[true]}}""").jsonObject))
        // An agentUpdate that is not an object gives no info at all.
        assertNull(AgentUpdate.of(j("""{"agentUpdate":"2.1.0"}""").jsonObject))
    }
}
