/*
 * Checks Team, which reads a signed roster into people, labels, policy and activity, and edits it
 * through verbs. Each verb is a function from roster JSON to new roster JSON, so a test builds a
 * verb and then applies it to the fixed roster. The roster carries keys Team does not model, x and
 * a pin, to prove every verb copies unknown keys through. Further tests cover who may edit whom,
 * role offers, server and cap trimming, ownership transfer, and the recovery and device codes.
 */
package app.dorberex.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.MessageDigest

class TeamTest {
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject

    /**
     * r has no role, no servers and no devices. signedBy points at m's device d2.
     */
    private val roster = obj("""{"version":3,"signedBy":"d2","x":1,"recovery":{"signPublic":"k"},
        "servers":[{"agentId":"a1","name":"uno"}],
        "people":[
          {"sub":"o","email":"o@x","role":"owner","servers":"*","devices":[{"id":"d1","name":"mac"}]},
          {"sub":"m","name":"Ana","role":"member","servers":["a1","a2"],"launch":["a1","a2"],"encargos":"*",
           "pin":"k","devices":[{"id":"d2","name":"tel"}]},
          {"sub":"r","email":"r@x"}]}""")

    /**
     * Finds a person by sub and throws when none matches.
     */
    private fun person(list: JsonObject, sub: String) =
        list["people"]!!.jsonArray.map { it.jsonObject }.first { it["sub"]!!.jsonPrimitive.content == sub }

    @Test
    fun `the roster reads as the team screen shows it`() {
        val (o, m, r) = Team.people(roster)
        // A name is preferred over an email for the label, and a missing role reads as reader.
        assertEquals(listOf("o@x", "Ana", "r@x"), listOf(o.label, m.label, r.label))
        assertEquals("reader", r.role)
        assertTrue(o.all); assertFalse(m.launchAll); assertEquals(listOf("a1", "a2"), m.launch)
        // encargos "*" turns on encargosAll and leaves the list empty.
        assertTrue(m.encargosAll); assertEquals(emptyList<String>(), m.encargos)
        assertEquals("todos los servidores", Team.serversLabel(o, emptyMap()))
        // Server ids go through the names map and fall back to the raw id.
        assertEquals("uno, a2", Team.serversLabel(m, mapOf("a1" to "uno")))
        assertEquals("ningún servidor", Team.serversLabel(r, emptyMap()))
        // The query is trimmed before matching, and it matches the Spanish role word.
        assertEquals(listOf(m), Team.filter(Team.people(roster), " miembro "))
        // The signing device d2 resolves to its person's label plus the device name.
        assertEquals("Ana (tel)", Team.signerLabel(roster))
        assertEquals("o@x", Team.who(roster, "d1"))
        // An unknown device id is shown as its first 8 characters.
        assertEquals("zzzzzzzz", Team.who(roster, "zzzzzzzzzz"))
        assertEquals(TeamPolicy(), Team.policy(roster))
        assertEquals(3, Team.version(roster)); assertTrue(Team.hasRecovery(roster))
        // Rows from both servers are merged and sorted by ts, newest first. The entry without ts
        // is dropped, leaving three rows.
        val rows = Team.activityRows(listOf(
            "uno" to Json.parseToJsonElement("""[{"ts":"2024-01-01","event":"pair","deviceId":"d1"},
                {"event":"join"},{"ts":"2024-03-01","event":"shell.kill","deviceId":"d2","ok":false}]""").jsonArray,
            "dos" to Json.parseToJsonElement("""[{"ts":"2024-02-01","event":"nuevo"}]""").jsonArray,
        ), roster)
        assertEquals(listOf("2024-03-01", "2024-02-01", "2024-01-01"), rows.map { it.ts })
        // Device d2 resolves to Ana, shell.kill gets its text, and ok = false gives true in the
        // last field.
        assertEquals(ActivityRow("2024-03-01", "Ana", "terminó una shell", "uno", true), rows[0])
        // An unknown event keeps its raw name, and no device gives "—".
        assertEquals("nuevo", rows[1].what); assertEquals("—", rows[1].who)
        val req = DeviceRequest("q", "m", "m@x", null, "tel", JsonObject(emptyMap()))
        val inv = listOf(Invite("i1", "a@x", "member", null, 0, obj("{}")), Invite("i2", "b@x", "member", null, 0, null))
        fun view(role: String) = OrgView("org", JsonArray(listOf(roster)), emptyList(), listOf(req), "o", role, inv)
        // For the admin, one device request and two invites count as 2. A member and a null view
        // count 0.
        assertEquals(2, Team.pending(view("admin"))); assertEquals(0, Team.pending(view("member"))); assertEquals(0, Team.pending(null))
    }

    @Test
    fun `who may edit whom, and what each role may offer`() {
        val (o, m) = Team.people(roster)
        val admin = m.copy(sub = "a", role = "admin")
        // The owner may edit an admin. An admin may edit only lower roles and never their own
        // entry, and a member edits no one.
        assertTrue(Team.canEdit("owner", "o", admin))
        assertFalse(Team.canEdit("admin", "x", admin))
        assertFalse(Team.canEdit("admin", "x", o))
        assertTrue(Team.canEdit("admin", "x", m))
        assertFalse(Team.canEdit("admin", "m", m.copy(role = "reader")))
        assertFalse(Team.canEdit("member", "x", m.copy(role = "reader")))
        assertEquals(listOf("reader", "member", "admin"), Team.assignableRoles("owner"))
        assertEquals(listOf("reader", "member"), Team.assignableRoles("admin"))
        // inviteRoles lists member before reader, the reverse of assignableRoles.
        assertEquals(listOf("member", "reader"), Team.inviteRoles("admin"))
        // Admins get seven sections and members get four.
        assertEquals(7, Team.sections("admin").size)
        assertEquals(listOf(Team.PEOPLE, Team.SERVERS, Team.RULES, Team.ORG), Team.sections("member"))
    }

    @Test
    fun `every verb keeps the keys it does not know`() {
        val verbs = listOf(
            Team.setRole("m", "reader"), Team.setLaunch("m", listOf("a1")), Team.setEncargos("m", listOf("a1")),
            Team.setServers("m", listOf("a1")), Team.rename(" Eq "), Team.setPolicy(TeamPolicy()),
            Team.transferTo("m", "o"), Team.addServer("a2", "dos"), Team.setRecovery("k2"), Team.removePerson("r"),
        )
        for (v in verbs) {
            val out = v(roster)
            // The verb itself is the message, so a failure names which verb dropped x.
            assertEquals(roster["x"], out["x"], "$v")
            // m's pin must survive every verb, including those aimed at someone else.
            assertEquals(roster["people"]!!.jsonArray[1].jsonObject["pin"], person(out, "m")["pin"], "$v")
        }
        assertEquals("Eq", Team.rename("  Eq ")(roster)["name"]!!.jsonPrimitive.content)
        // Removing r keeps the others in order.
        assertEquals(listOf("o", "m"), Team.removePerson("r")(roster)["people"]!!.jsonArray.map { it.jsonObject["sub"]!!.jsonPrimitive.content })
        // Re-adding an existing id replaces its name and moves it to the end, after a2.
        val srv = Team.addServer("a1", "nuevo")(Team.addServer("a2", "dos")(roster))["servers"]!!.jsonArray
        assertEquals(listOf("a2" to "dos", "a1" to "nuevo"), srv.map { it.jsonObject["agentId"]!!.jsonPrimitive.content to it.jsonObject["name"]!!.jsonPrimitive.content })
        // The whole recovery object is replaced, not merged.
        assertEquals(obj("""{"signPublic":"k2"}"""), Team.setRecovery("k2")(roster)["recovery"])
    }

    @Test
    fun `setRole drops the per-server caps, setLaunch and setEncargos touch only theirs`() {
        // Dropping to reader removes launch and encargos and keeps servers.
        val reader = person(Team.setRole("m", "reader")(roster), "m")
        assertEquals("reader", reader["role"]!!.jsonPrimitive.content)
        assertNull(reader["launch"]); assertNull(reader["encargos"]); assertEquals(roster["people"]!!.jsonArray[1].jsonObject["servers"], reader["servers"])
        // Repeats are dropped and encargos is untouched. An empty list removes the key rather than
        // storing [].
        val l = person(Team.setLaunch("m", listOf("a1", "a1", "a2"))(roster), "m")
        assertEquals(Json.parseToJsonElement("""["a1","a2"]"""), l["launch"]); assertEquals("*", l["encargos"]!!.jsonPrimitive.content)
        assertNull(person(Team.setLaunch("m", emptyList())(roster), "m")["launch"])
        val e = person(Team.setEncargos("m", listOf("a2", "a2"))(roster), "m")
        assertEquals(Json.parseToJsonElement("""["a2"]"""), e["encargos"]); assertEquals(l["launch"], e["launch"])
        assertNull(person(Team.setEncargos("m", emptyList())(roster), "m")["encargos"])
        // Other people's entries come back identical.
        assertEquals(roster["people"]!!.jsonArray[0], person(Team.setEncargos("m", listOf("a1"))(roster), "o"))
        val p = Team.setPolicy(TeamPolicy("admin", "view", "use"))(roster)
        // In this case the third policy value is lowered from use to view, to match maxLevel.
        assertEquals(TeamPolicy("admin", "view", "view"), Team.policy(p))
    }

    @Test
    fun `setServers drops repeats and trims the caps to the new list`() {
        // Repeats are dropped in first-seen order. launch is cut to ids still listed, so a1 goes,
        // and "*" encargos is left alone.
        val m = person(Team.setServers("m", listOf("a2", "a3", "a2"))(roster), "m")
        assertEquals(Json.parseToJsonElement("""["a2","a3"]"""), m["servers"])
        assertEquals(Json.parseToJsonElement("""["a2"]"""), m["launch"])
        assertEquals("*", m["encargos"]!!.jsonPrimitive.content)
        // When no launch id remains the key is removed, and a person without launch gains none.
        assertNull(person(Team.setServers("m", listOf("a3"))(roster), "m")["launch"])
        assertNull(person(Team.setServers("r", listOf("a1"))(roster), "r")["launch"])
    }

    @Test
    fun `transferTo makes the other the owner, me an admin, and drops the recovery key`() {
        val out = Team.transferTo("m", "o")(roster)
        // m becomes owner and o becomes admin, so the recovery key tied to the old owner is
        // removed.
        assertEquals(listOf("admin", "owner", "reader"), Team.people(out).map { it.role })
        assertFalse(Team.hasRecovery(out)); assertFalse("recovery" in out)
    }

    @Test
    fun `a recovery code normalises and gives the same recoveryPublic`() {
        val code = Team.newRecoveryCode(ByteArray(25) { it.toByte() })
        // The code uses only the alphabet in the regex below, which has no I, O, 0 or 1, in five
        // dashed groups of five.
        assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2", code)
        // A different byte input gives the same code.
        assertEquals(code, Team.newRecoveryCode(ByteArray(30) { (it + 32).toByte() }))
        assertTrue(Regex("([A-HJ-NP-Z2-9]{5}-){4}[A-HJ-NP-Z2-9]{5}").matches(Team.newRecoveryCode()))
        val messy = " abcde fghjk-lmnpq\nrstuv wxyz2 "
        // Normalising uppercases the code and removes spaces, dashes and newlines, so messy input
        // matches the clean code.
        assertEquals("ABCDEFGHJKLMNPQRSTUVWXYZ2", Team.normalizeRecoveryCode(messy))
        assertEquals(Team.recoveryPublic("org1", code), Team.recoveryPublic("org1", messy))
        // The org id is part of the derivation, so one code gives different public keys per org.
        assertNotEquals(Team.recoveryPublic("org1", code), Team.recoveryPublic("org2", code))
        // The expected device code is the first 4 bytes of SHA-256 over the prefixed device id, as
        // uppercase hex split 4-4.
        val h = MessageDigest.getInstance("SHA-256").digest("dorberex-device|d1".toByteArray())
            .take(4).joinToString("") { "%02X".format(it) }
        assertEquals(h.take(4) + "-" + h.drop(4), Team.deviceCode("d1"))
    }
}
