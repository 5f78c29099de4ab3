/*
 * Checks the sharing, session management and launch rules against one fixed org list. The list has
 * six people: an owner, an admin, a reader with every server, and three members on different
 * servers. view wraps that list in an OrgView for a given role and caller sub, with servers a1 and
 * a2 in the list and a3 not. Sharing decides who may share a session, at which levels and with
 * whom. Manage covers rename and archive, Launch and canAct cover starting agents and acting on a
 * session, and usable filters the servers a caller may use.
 */
package app.dorberex.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SharingTest {
    /**
     * policy is spliced raw right after the opening brace, so callers pass a full key ending in a
     * comma, or nothing.
     */
    private fun list(policy: String = "") = Json.parseToJsonElement("""{$policy"people":[
        {"sub":"o","name":"Olga","role":"owner","servers":"*"},
        {"sub":"ad","role":"admin","servers":"*"},
        {"sub":"me","email":"me@x","role":"member","servers":["a1"],"launch":["a1"]},
        {"sub":"ana","name":"Ana","role":"member","servers":["a1","a2"]},
        {"sub":"todo","email":"t@x","role":"reader","servers":"*"},
        {"sub":"lejos","role":"member","servers":["a2"]}]}""").jsonObject

    /**
     * Every server is built with the same flag, and only a3 has inList false.
     */
    private val servers = listOf("a1", "a2", "a3").map { OrgServer(it, it, "", true, inList = it != "a3") }
    private fun view(role: String, sub: String = "me", l: JsonObject = list()) =
        OrgView("org", JsonArray(listOf(l)), servers, emptyList(), sub, role)

    /**
     * A session owned by "me" with use access, shared with ana for viewing, and no team share.
     */
    private val mine = ShareInfo(owner = "me", access = "use", shares = mapOf("ana" to "view"), team = null)

    @Test
    fun `a member shares their own session with the people who reach its server`() {
        val v = view("member")
        assertTrue(Sharing.canShare(v, mine))
        assertEquals(Sharing.LEVELS, Sharing.levels(v))
        // For a1 with caller me, the list holds ana and the all-servers reader; owner, admin, the
        // caller and the a2-only member are left out. The display name falls back to the email.
        assertEquals(listOf(SharePerson("ana", "Ana", "member"), SharePerson("todo", "t@x", "reader")),
            Sharing.people(v, "a1", "me"))
        assertEquals("compartida", Sharing.note(v, mine))
        assertEquals(ShareGroup.MINE, Sharing.group("me", mine))
        // Without a level the params carry an explicit JSON null. With team = true the level goes
        // under team and no sub is sent.
        assertEquals(Json.parseToJsonElement("""{"id":"s1","sub":"ana","level":null}"""), Sharing.params("s1", "ana"))
        assertEquals(Json.parseToJsonElement("""{"id":"s1","team":"view"}"""), Sharing.params("s1", level = "view", team = true))
    }

    @Test
    fun `canShare and levels under each policy`() {
        val others = ShareInfo("ana", "view", emptyMap(), null)
        // A member cannot share someone else's session, or their own without access. A null view
        // or null share info is always false.
        assertFalse(Sharing.canShare(view("member"), others))
        assertFalse(Sharing.canShare(view("member"), mine.copy(access = null)))
        assertFalse(Sharing.canShare(null, mine)); assertFalse(Sharing.canShare(view("member"), null))
        assertTrue(Sharing.canShare(view("admin", "ad"), others))
        // The policy keeps sharing to admins and caps the level at view. A member then loses
        // sharing and sees only null and view, while an admin still gets every level.
        val adminsOnly = list(""""policy":{"share":"admin","maxLevel":"view"},""")
        assertFalse(Sharing.canShare(view("member", l = adminsOnly), mine))
        assertTrue(Sharing.canShare(view("owner", "o", adminsOnly), others))
        assertEquals(listOf(null, "view"), Sharing.levels(view("member", l = adminsOnly)).map { it.first })
        assertEquals(Sharing.LEVELS, Sharing.levels(view("admin", "ad", adminsOnly)))
        // The admin asking about a2 gets every member and reader who reaches a2, with the owner
        // and admin left out.
        assertEquals(listOf("ana", "todo", "lejos"), Sharing.people(view("admin", "ad"), "a2", "o").map { it.sub })
        // note names the owner by label with the access level, reads "sin dueño" without an owner,
        // and is null for one's own unshared session.
        assertEquals("de Ana · para ver", Sharing.note(view("member"), others))
        assertEquals("sin dueño", Sharing.note(view("member"), others.copy(owner = null)))
        assertNull(Sharing.note(view("member"), mine.copy(shares = emptyMap())))
        // A session someone else owns groups as SHARED when it has a team level, and as TEAM when
        // it has none.
        assertEquals(ShareGroup.SHARED, Sharing.group("me", others.copy(team = "view")))
        assertEquals(ShareGroup.TEAM, Sharing.group("me", others))
    }

    @Test
    fun `rename and archive rules`() {
        assertNull(Manage.archiveBlocked(null, null))
        // A null state or an ended session is never blocked. Otherwise the agent and state pick
        // the message: gemini cannot be archived, permission reads as working, and idle reads as
        // open.
        assertNull(Manage.archiveBlocked("codex", "ended"))
        assertEquals("todavía no sé archivar sesiones de gemini", Manage.archiveBlocked("gemini", null))
        assertEquals("está trabajando: esperá a que termine o pará el agente", Manage.archiveBlocked("claude", "permission"))
        assertEquals("está abierta: cerrá el agente antes de archivarla", Manage.archiveBlocked("qwen", "idle"))
        val others = ShareInfo("ana", "use", emptyMap(), null)
        // Renaming is allowed with no view, and refused for a reader or a view-only share.
        assertTrue(Manage.canRename(null, null)); assertTrue(Manage.canRename(view("member"), others))
        assertFalse(Manage.canRename(view("reader"), others)); assertFalse(Manage.canRename(view("member"), others.copy(access = "view")))
        // Archiving needs one's own session or the admin role, and is refused without a view.
        assertFalse(Manage.canArchive(view("member"), others)); assertTrue(Manage.canArchive(view("member"), mine))
        assertTrue(Manage.canArchive(view("admin", "ad"), others)); assertFalse(Manage.canArchive(null, others))
        // Surrounding whitespace is trimmed and inner runs collapse to one space. A blank name
        // becomes JSON null.
        assertEquals(Json.parseToJsonElement("""{"id":"s","name":"a b"}"""), Manage.renameParams("s", "  a \n b "))
        assertEquals(JsonNull, Manage.renameParams("s", "  ")["name"])
        // A 41-character name is cut to 39 characters plus an ellipsis.
        assertEquals("Archivada «${"x".repeat(39)}…»", Manage.archivedNote("x".repeat(41)))
        assertTrue(Manage.errorText(RuntimeException("método desconocido: x")).startsWith("este servidor todavía"))
        // A trailing period is dropped from the error message.
        assertEquals("falló", Manage.errorText(RuntimeException("falló.")))
    }

    @Test
    fun `launch needs the grant for a member, canAct is watch-only on a view share`() {
        // A member needs a launch grant for a listed server: a2 is in their servers but not in
        // launch. A server outside the org list is allowed, and a reader is refused.
        assertFalse(Launch.allowed(view("member"), "a2"))
        assertTrue(Launch.allowed(view("member"), "a1"))
        assertTrue(Launch.allowed(view("member"), "fuera"))
        assertFalse(Launch.allowed(view("reader", "todo"), "a1"))
        assertTrue(Launch.allowed(view("admin", "ad"), "a2")); assertTrue(Launch.allowed(null, "a1"))
        // The raw form takes role, servers and launch list directly; "*" servers or a matching
        // launch entry allow it.
        assertTrue(Launch.allowed("member", JsonPrimitive("*"), null, "a9"))
        assertTrue(Launch.allowed(null, null, listOf("a1"), "a1"))
        // A launch key under me means supported, whatever its value. A missing key gives false,
        // and a missing me gives null.
        assertEquals(true, Launch.supported(Json.parseToJsonElement("""{"me":{"launch":false}}""")))
        assertEquals(false, Launch.supported(Json.parseToJsonElement("""{"me":{}}""")))
        assertNull(Launch.supported(Json.parseToJsonElement("{}")))
        val p = Team.people(list())
        val (owner, me, lejos, todo) = listOf(p[0], p[2], p[5], p[4])
        // The names map turns a1 into "uno" in the member's label.
        assertEquals(listOf("siempre (admin)", "en uno", "en ningún servidor", "nunca (lector)"),
            listOf(owner, me, lejos, todo).map { Launch.label(it, mapOf("a1" to "uno")) })
        assertEquals(listOf(true, true, false, false), listOf(owner, me, lejos, todo).map { Launch.has(it, "a1") })

        // Someone else's session where me and the team both hold only view.
        val viewOnly = ShareInfo("ana", "view", mapOf("me" to "view"), "view")
        assertFalse(canAct(null, viewOnly, "me"))
        // Raising either the personal share or the team level to use is enough to act.
        assertTrue(canAct(null, viewOnly.copy(shares = mapOf("me" to "use")), "me"))
        assertTrue(canAct(null, viewOnly.copy(team = "use"), "me"))
        assertTrue(canAct(null, viewOnly, "ana")); assertFalse(canAct("outside", viewOnly, "ana"))
        // With no share info, or no owner on it, acting is allowed.
        assertTrue(canAct(null, null, null)); assertTrue(canAct(null, ShareInfo(null, "use", emptyMap(), null), null))
    }

    @Test
    fun `usable servers and agent names`() {
        assertEquals(listOf("a1"), view("member").usable().map { it.agentId })
        // The reader's "*" reaches only a1 and a2, because a3 is not in the list. An unknown sub
        // reaches none.
        assertEquals(listOf("a1", "a2"), view("reader", "todo").usable().map { it.agentId })
        assertEquals(listOf("a1", "a2"), view("admin", "ad").usable().map { it.agentId })
        assertEquals(emptyList<OrgServer>(), view("member", "nadie").usable())
        // A null agent name reads as Claude Code.
        assertEquals(listOf("Claude Code", "Codex", "Antigravity"), listOf(null, "codex", "antigravity").map(::resAgentName))
    }
}
