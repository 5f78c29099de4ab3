/*
 * Tests the encargo model from server JSON to screen text: EncargoBook built from a status and
 * then updated by events, with its cards, chips and incoming lookup; form validation, names, text
 * cleaning and who may receive; the desde-cero plan and its preview check; the cadenas view of
 * chains between sessions; and the routing of push notices, with each finished lote announced only
 * once. The fixtures are JSON strings assembled from side1, side2, grant and lote, so a change to
 * one of them moves several tests at once.
 */
package app.dorberex.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EncargoTest {
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject

    // 10:30 del día 0 en UTC.
    private val exp = 37_800_000L
    private val side1 = """{"agentId":"a1","sessionId":"s1","agent":"claude","label":"api"}"""
    /**
     * The label carries a newline and extra spaces, and "server" names a server, so the expected
     * titles show how both are cleaned.
     */
    private val side2 = """{"agentId":"a2","sessionId":"s2","agent":"codex","label":"  web\n front ","server":"casa"}"""
    /**
     * Grant h1 runs from side1 to target s2, with 5 requests at most, and only used and state
     * vary.
     */
    private fun grant(used: Int, state: String = "active") = """{"hash":"h1","state":"$state","from":$side1,
        "targets":[{"sessionId":"s2","agentId":"a2"}],"person":{"sub":"u","name":"Ana"},"deviceId":"d1",
        "max":5,"used":$used,"exp":$exp,"createdAt":1000}"""
    /**
     * The title carries whitespace that becomes "Revisión doble" in the parsed lote reference.
     */
    private val lote = """{"id":"l-abcdefgh","titulo":"  Revisión\n doble ","total":2,"tipo":"revisar"}"""

    @Test
    fun `a status feeds the book, its cards and its chip, and events update it`() {
        val status = obj("""{"grants":[${grant(2)}],
            "encargos":[{"ref":"r1","grantHash":"h1","n":2,"max":5,"state":"working","from":$side1,"to":$side2,
                "person":{"name":"Ana"},"sentAt":2000,"updatedAt":3000,"text":"revisá","lote":$lote},
              {"ref":"r0","state":"done","from":{"agentId":"a1","sessionId":"s9"},"to":$side1,"sentAt":1000},
              {"ref":"rx","from":$side1,"to":$side2}],
            "lotes":[{"id":"l-abcdefgh","titulo":"Revisión","grantHash":"h1","from":$side1,"sentAt":2000,
                "fallos":[{"to":{"agentId":"a2","sessionId":"s3"},"code":"ocupado"}]}, {"id":"malo","from":$side1}],
            "receive":true,"canReceive":true,"crossServer":1,"quick":1,"notaMax":500,"inicio":0,"desdeCero":1,"repartir":1}""")
        // Flags come from numeric fields: crossServer 1, quick 1, desdeCero 1 and repartir 1
        // become true, inicio 0 becomes false, and notaMax 500 sets notaReady.
        val b = EncargoBook().withList(status)
        assertEquals(listOf(true, true, true, false, true, true),
            listOf(b.crossServer, b.notaReady, b.quick, b.inicio, b.desdeCero, b.repartir))
        val e = b.items.getValue("r1")
        // rx, which has no state or times, is left out of the book.
        assertEquals(setOf("r1", "r0"), b.items.keys)
        assertEquals("trabajando", e.stateText)
        assertTrue(e.active)
        assertEquals(EncargoLoteRef("l-abcdefgh", "Revisión doble", 2, "revisar"), e.lote)
        // Lote "malo", which has little more than an id, is dropped.
        assertEquals(listOf("l-abcdefgh"), b.lotes.keys.toList())
        assertEquals("ocupado", b.lotes.getValue("l-abcdefgh").fallos.single().code)
        // s1's cards include r1, sent by s1, and r0, addressed to s1; the newer sentAt comes first
        // here.
        assertEquals(listOf("r1", "r0"), b.cards("s1").map { it.ref })
        // r1 is active and addressed to s2, so it is s2's incoming request.
        assertEquals(e, b.incoming("s2"))
        // The title uses the cleaned label "web front" and the server name looked up by agentId.
        assertEquals("Encargo a Codex · web front en casa", EncargoApp.cardTitle(e, "s1", mapOf("a2" to "casa")))
        assertEquals("de Claude Code · api · en nombre de Ana", EncargoApp.badge(e, null))
        // At now 5,000 ms the chip shows 2 of 5 used, the 10:30 deadline and the target's server.
        assertEquals("2/5 pedidos · hasta las 10:30 · destinos en casa",
            EncargoApp.chip(b.chip("s1", 5000)!!, 0, mapOf("a2" to "casa")))

        // Una actualización sin texto ni lote conserva los de antes.
        val b2 = b.withEvent("encargo", obj("""{"ref":"r1","grantHash":"h1","state":"done","from":$side1,
            "to":$side2,"sentAt":2000,"updatedAt":4000,"doneAt":4000,"answer":"listo"}"""))
            .withEvent("encargo.grant", obj(grant(5, "exhausted")))
            .withEvent("encargo.config", obj("""{"receive":false}"""))
        val done = b2.items.getValue("r1")
        // After "done", the answer and state change, the text "revisá" is kept and the item is no
        // longer active.
        assertEquals(listOf("revisá", "listo", "respondió", false), listOf(done.text, done.answer, done.stateText, done.active))
        assertEquals(e.lote, done.lote)
        // A finished item no longer counts as incoming.
        assertNull(b2.incoming("s2"))
        assertEquals(false, b2.receive)
        // With no server map given, the chip falls back to the raw agentId "a2".
        assertEquals("Claude ya usó los 5 pedidos · hasta las 10:30 · destinos en a2",
            EncargoQuick.chip(b2.grants.getValue("h1"), "claude", 0))
    }

    @Test
    fun `bad forms, names, cleaning and who receives`() {
        assertEquals("Elegí al menos un destino.", EncargoApp.formProblem(EncargoForm()))
        // 51 is outside the allowed range of 1 to 50.
        assertEquals("Entre 1 y 50 pedidos.", EncargoApp.formProblem(EncargoForm(targets = listOf("s2"), max = 51)))
        assertNull(EncargoApp.formProblem(EncargoForm(targets = listOf("s2"))))

        assertEquals(listOf("Claude", "Codex", "Gemini"), listOf(null, "codex", "gemini").map(Encargo::agentShort))
        // With every part blank, the name falls back to the default agent and the other-server
        // text.
        assertEquals("Claude Code · sesión en otro servidor", EncargoApp.sessionName(null, " \n ", "  "))
        // A limit of 10 includes the ellipsis: nine characters plus "…".
        assertEquals("abcdefghi…", Encargo.clean("abcdefghijklmnop", 10))
        assertFalse(EncargoApp.targetable("antigravity", null))

        // Las preferencias van recortadas; lo que ocupan se descuenta del pedido.
        assertNull(Encargo.prefs("  \n "))
        // Prefs are trimmed and then capped: 1,500 x's become 1,000 characters.
        assertEquals(1000, Encargo.prefs(" " + "x".repeat(1500))!!.length)
        // "  abc \n" trims to 3 characters, which is exactly how far pedidoMax drops.
        assertEquals(3, EncargoApp.pedidoMax(EncargoForm()) - EncargoApp.pedidoMax(EncargoForm(prefs = "  abc \n")))
        // Prefs count as ready only when every book gives a prefsMax; in the second list the last
        // book is built without one.
        assertEquals(listOf(true, false), listOf(
            EncargoApp.prefsReady(listOf(EncargoBook(prefsMax = 1000), EncargoBook(prefsMax = 500, skills = 1))),
            EncargoApp.prefsReady(listOf(EncargoBook(prefsMax = 1000), EncargoBook())),
        ))
        // Only the name made of lowercase letters and hyphens is kept; the path-like name and the
        // spaced name are rejected.
        assertEquals(listOf("buena-skill"), EncargoApp.skills(obj("""{"skills":[
            {"name":"buena-skill","hash":"k1"},{"name":"../fuera","hash":"k2"},{"name":"Mala Skill","hash":"k3"}]}""")).skills.map { it.name })

        // Member m may send encargos only to a1, member t to any server ("*"), r is a reader and x
        // is an admin.
        val people = obj("""{"people":[{"sub":"m","role":"member","encargos":["a1"]},
            {"sub":"t","role":"member","encargos":"*"},{"sub":"r","role":"reader"},{"sub":"x","role":"admin"}]}""")
        fun view(sub: String, role: String) = OrgView("o", JsonArray(listOf(people)),
            listOf(OrgServer("a1", "uno", "k", true, true), OrgServer("a2", "dos", "k", true, true)), emptyList(), sub, role)
        // m is allowed on a1 but not on a2; "fuera", which is not among the org's servers, is
        // allowed.
        assertEquals(listOf(true, false, true), listOf("a1", "a2", "fuera").map { EncargoApp.allowed(view("m", "member"), it) })
        // For a2, the "*" member and the admin are allowed and the reader is not.
        assertEquals(listOf(true, false, true), listOf(view("t", "member"), view("r", "reader"), view("x", "admin"))
            .map { EncargoApp.allowed(it, "a2") })
    }

    @Test
    fun `desde cero plans from the origin's git and checks the preview against what goes out`() {
        // Git info without a url gives no plan.
        assertNull(DesdeCeroPlan.of(obj("""{"branch":"main"}"""), "claude", "api", "claude", "~/c", true, null, "x"))
        val plan = DesdeCeroPlan.of(obj("""{"url":"git@github.com:org/repo.git","branch":"main","commit":"0123456789ab",
            "dirty":true,"unpushed":"si"}"""), "claude", "api", "grok", "~/dorberex-encargos/repo", true, "Ana", "  Arreglá el login  ")!!
        // unpushed given as the string "si" is not taken as true.
        assertEquals(listOf(true, false), listOf(plan.dirty, plan.unpushed))
        val form = EncargoForm(max = 3, prefs = " Respondé corto ", skills = listOf("tests" to "Tests", "api-docs" to "Docs"))
        // Without a hash, kickoff gives the text shown in the preview; passing "f00d" gives the
        // text that is actually sent.
        val (shown, err) = plan.kickoff(form)
        assertNull(err)
        val (text, _) = plan.kickoff(form, "f00d")
        text!!
        // The commit is cut to its first 7 characters, and the skill path is built from the hash.
        for (s in listOf("Claude · api", "Ana", "org/repo", "~/dorberex-encargos/repo", "rama main", "commit 0123456",
            "sin subir", "Respondé corto", Encargo.skillRuta("f00d", "api-docs"), "hasta 3 pedidos", "Arreglá el login")) {
            assertTrue(s in text, s)
        }
        // The expected text places api-docs ahead of the tests path, even though the form lists
        // tests first.
        assertTrue(text.indexOf("api-docs") < text.indexOf("/tests/"))
        // The preview placeholder hash must never appear in the text that is sent.
        assertFalse(EncargoApp.PREVIEW_HASH in text)
        assertNull(EncargoApp.desdeCeroCheck(shown, text, "f00d"))
        // When no preview was shown there is nothing to compare against, so the check passes.
        assertNull(EncargoApp.desdeCeroCheck(null, text, "f00d"))
        assertEquals("Lo que le llega cambió desde que lo viste: revisalo y volvé a tocar.",
            EncargoApp.desdeCeroCheck(shown, plan.copy(pedido = "otra cosa").kickoff(form, "f00d").first!!, "f00d"))
        // A blank request gives no text and the error "falta el pedido".
        assertEquals(null to "falta el pedido", plan.copy(pedido = " \n").kickoff(form))
    }

    @Test
    fun `cadenas from json make strips and describe each row`() {
        // Grant g1 runs from s1 to s2 and s3, and g2 from s2 to s4, so s2 sits in the middle of a
        // chain; both encargos of g1 belong to the same lote.
        val listas = obj("""{"a1":{"grants":[
              {"hash":"g1","state":"active","from":{"agentId":"a1","sessionId":"s1"},
               "targets":[{"agentId":"a1","sessionId":"s2"},{"agentId":"a1","sessionId":"s3"}],
               "used":2,"max":5,"exp":100000,"createdAt":1000},
              {"hash":"g2","state":"active","from":{"agentId":"a1","sessionId":"s2"},
               "targets":[{"agentId":"a1","sessionId":"s4"}],"used":0,"max":5,"exp":100000,"createdAt":2000}],
            "encargos":[
              {"ref":"e1","grantHash":"g1","n":1,"state":"working","from":{"agentId":"a1","sessionId":"s1"},
               "to":{"agentId":"a1","sessionId":"s2","label":"revisora"},"sentAt":3000,"updatedAt":3000,"lote":$lote},
              {"ref":"e2","grantHash":"g1","n":2,"state":"done","from":{"agentId":"a1","sessionId":"s1"},
               "to":{"agentId":"a1","sessionId":"s3"},"sentAt":3000,"updatedAt":4000,"lote":$lote,
               "answer":"You've hit your usage limit · resets 3pm"}]}}""")
        val sesiones = Json.parseToJsonElement("""[{"agentId":"a1","sessionId":"s1","agent":"claude","label":"origen"},
            {"agentId":"a1","sessionId":"s2","agent":"codex","label":"revisora"}]""").jsonArray
        // 70,000 ms is the "now" the chains are built against; rows are keyed as
        // "agentId|sessionId".
        val c = EncargoCadenas.desdeJson(listas, sesiones, JsonArray(emptyList()), 70_000)
        // The strip for s2 shows s1 as its ancestor, its incoming encargo as working, and s4 as
        // its child.
        val t = EncargoCadenas.tiras(c, "a1|s2").tiras.single()
        assertEquals(listOf("a1|s1"), t.ancestros.map { it.key })
        assertEquals("trabajando", t.actual.via!!.texto)
        assertEquals(listOf("a1|s4"), t.hijos.map { it.key })
        val fila = c.filas.first { it.key == "a1|s2" }
        assertEquals("recibe encargos de origen, trabajando; encarga a 1 sesión",
            EncargoCadenas.relacion(fila, c))
        // La respuesta sin cuota no cuenta como respondida.
        val l = c.filas.first { it.tipo == "lote" }
        // e2 is done, but its answer reports a usage limit, so the lote counts 0 of 2.
        assertEquals("reparto «Revisión doble» de origen: respondieron 0 de 2", EncargoCadenas.relacion(l, c))
        assertEquals("de origen: ● trabajando", EncargoCadenas.via(fila, c))
    }

    @Test
    fun `notices route to the reparto or the session and new finished lotes are told once`() {
        // The host keeps its port, the session comes from the /s/ path, and the lote from the
        // query, ignoring the other parameter.
        val ruta = PushNativo.ruta(mapOf("url" to "https://casa.example:8443/s/ses-1?x=1&lote=l-abcdefgh"))!!
        assertEquals(AvisoRuta("casa.example:8443", "ses-1", "l-abcdefgh"), ruta)
        assertEquals(AvisoRuta("casa.example", "ses-1", null), PushNativo.ruta(mapOf("url" to "https://casa.example/s/ses-1")))
        assertNull(PushNativo.ruta(mapOf("url" to "no es una url")))
        assertNull(PushNativo.ruta(emptyMap()))
        // Any host that starts with "casa" resolves to agent a1; any other host is unknown.
        val agent = { h: String -> if (h.startsWith("casa")) "a1" else null }
        // When the lote exists, the notice opens the lote.
        assertEquals(AvisoIr.Lote("l-abcdefgh"), AvisoLotes.ir(ruta, agent, { _, _ -> true }, { _, _ -> true }))
        // When the lote is missing but the session exists, the notice opens the session with the
        // LOTE_NO_ESTA note.
        assertEquals(AvisoIr.Sesion("a1", "ses-1", AvisoLotes.LOTE_NO_ESTA), AvisoLotes.ir(ruta, agent, { _, _ -> false }, { _, _ -> true }))
        assertEquals(AvisoIr.Nada(AvisoLotes.SESION_NO_ESTA), AvisoLotes.ir(ruta, agent, { _, _ -> false }, { _, _ -> false }))
        // For an unknown host, the message names that host.
        assertEquals(AvisoIr.Nada("El aviso es de otro.example, que no está en esta app."),
            AvisoLotes.ir(ruta.copy(host = "otro.example"), agent, { _, _ -> true }, { _, _ -> true }))

        // Un reparto a tres sesiones: una respondió, otra quedó sin cuota y otra sigue trabajando.
        fun encargo(ref: String, to: String, state: String, answer: String?) = """{"ref":"$ref","grantHash":"h1",
            "state":"$state","from":$side1,"to":{"agentId":"a2","sessionId":"$to"},"sentAt":2000,"lote":$lote,
            "answer":${answer?.let { "\"$it\"" }}}"""
        // The entries are listed r3, r2, r1, and r1's answer holds a code block and a bold line,
        // so the expected order and verdict show how they are reworked. The second lote uses grant
        // h9, which is not in the book.
        val book = EncargoBook().withList(obj("""{"grants":[${grant(2)}],"encargos":[
              ${encargo("r3", "s4", "working", null)}, ${encargo("r2", "s3", "done", "You've hit your usage limit")},
              ${encargo("r1", "s2", "done", "```\\nls\\n```\\nMiré todo.\\n**Todo bien.**")}],
            "lotes":[{"id":"l-abcdefgh","titulo":"  Tests\n ","total":2,"grantHash":"h1","from":$side1,"sentAt":2000,
                "fallos":[{"to":{"agentId":"a2","sessionId":"s3"},"code":"ocupado"}]},
              {"id":"l-ajenoooo","total":1,"grantHash":"h9","from":$side1,"sentAt":3000}]}"""))
        val lotes = EncargoLotes.armar(book.lotes, book.items)
        // The lote with the later sentAt (3,000) comes first, even though its grant is not in the
        // book.
        assertEquals(listOf("l-ajenoooo", "l-abcdefgh"), lotes.map { it.id })
        val l = lotes[1]
        // The destinations are sorted by ref, not by input order.
        assertEquals(listOf("r1", "r2", "r3"), l.destinos.map { it.e.ref })
        // The verdict for r1 is its bold closing line with the markers removed; the usage-limit
        // answer is kept as it is.
        assertEquals(listOf("Todo bien.", "You've hit your usage limit", null), l.destinos.map { it.veredicto })
        // The failure recorded for s3 attaches to r2, whose target is s3.
        assertEquals(listOf(null, "ocupado", null), l.destinos.map { it.fallo?.code })
        // n is 3 even though total says 2; there is 1 answered, 1 active, 1 without quota and 1
        // failed.
        assertEquals(listOf(1, 3, 1, 1, 1), listOf(l.k, l.n, l.activos, l.sinCuota, l.fallidos))
        // The title "  Tests\n " is trimmed, and the lote without a title is called "Reparto".
        assertEquals("Tests: respondieron 1 de 3", AvisoLotes.titulo(l))
        assertEquals("Reparto: respondieron 0 de 1", AvisoLotes.titulo(lotes[0]))

        val grants = book.grants.values
        // vistos starts with an unrelated entry, which must survive; "d1" matches the grant's
        // deviceId.
        val vistos = mutableMapOf("viejo" to true)
        fun nuevos(b: EncargoBook) =
            AvisoLotes.nuevos(EncargoLotes.armar(b.lotes, b.items), grants, "d1", vistos) { true }.map { it.id }
        // Visto por primera vez en curso: se registra sin avisar; al terminar el que trabaja avisa una sola vez.
        assertEquals(emptyList<String>(), nuevos(book))
        assertEquals(mapOf("l-abcdefgh" to false), vistos)
        val fin = book.withEvent("encargo", obj(encargo("r3", "s4", "done", "Listo.")))
        // Once r3 is done, the lote is announced; the next call finds it already seen and
        // announces nothing.
        assertEquals(listOf("l-abcdefgh"), nuevos(fin))
        assertEquals(emptyList<String>(), nuevos(fin))
    }
}
