/*
 * Checks the preview helpers. They parse a ports-changed message into PreviewPort values and
 * choose the main and visible servers. They raise notices per host and session and build local
 * tunnel urls and error text. They also cover the remote screen's tap, size, frame and text rules,
 * and parse PaneSize into a terminal resize sequence.
 */
package app.dorberex.protocol

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PreviewsTest {
    private fun j(s: String) = Json.parseToJsonElement(s)

    @Test fun changeToHeaderAndNotices() {
        // Parses a session's port list; bad entries are skipped and do not fail the message.
        val ch = Previews.parseChanged(j("""{"sessionId":"s1","ports":[
            {"port":5173,"proc":"vite","since":"2025-07-01T10:00:00Z","path":"/","addr":"127.0.0.1","web":true},
            {"port":5173,"proc":"vite","addr":"127.0.0.1"},
            {"port":8000,"proc":"server.py","since":"2025-07-01T10:05:00Z","web":true},
            {"port":41234,"proc":"node","web":true},
            {"port":70000},{"proc":"x"},"basura"]}"""))!!
        // Dropped: the repeated 5173, the out-of-range 70000, the entry with no port and the plain
        // string.
        assertEquals(listOf(5173, 8000, 41234), ch.ports.map { it.port })
        // 5173 wins over the newer 8000 because it has a path.
        assertEquals(5173, Previews.main(ch.ports)?.port)
        // 41234 does not appear in the line, and the .py process is shown with python in front.
        assertEquals("Servidores: :5173/ vite · :8000 python server.py", Previews.line(ch.ports))
        val n = PreviewNotices()
        // The first call for host mac and session s1 while viewing announces two servers; 41234
        // gets no notice.
        assertEquals(listOf("Hay un servidor en :5173 (vite)", "Hay un servidor en :8000 (python server.py)"),
            n.on("mac", "s1", null, ch.ports, viewing = true, nowMs = 0))
        // The same host and session again: already announced, so nothing is returned.
        assertEquals(emptyList<String>(), n.on("mac", "s1", emptyList(), ch.ports, true, 1))
        // Another session announces its port anew.
        assertEquals(1, n.on("mac", "s2", null, ch.ports.take(1), true, 2).size)
        // Nothing is announced while not viewing.
        assertEquals(emptyList<String>(), n.on("otra", "s1", null, ch.ports, false, 3))
        // The port skipped while not viewing is announced once viewing resumes.
        assertEquals(1, n.on("otra", "s1", null, ch.ports.take(1), true, 4).size)
    }

    @Test fun mainAndVisible() {
        val vite = PreviewPort(5173, "vite", since = "2025-07-01T10:00:00Z", web = true)
        val api = PreviewPort(8080, "java", since = "2025-07-01T10:00:00Z", web = true)
        val newer = PreviewPort(3001, "node", since = "2025-07-01T11:00:00Z", web = true)
        val eph = PreviewPort(50000, "node", since = "2025-07-01T12:00:00Z", web = true)
        // Sin paths: web no efímeros; el más nuevo, luego un frontend conocido, luego el puerto más bajo.
        assertEquals(3001, Previews.main(listOf(vite, api, newer, eph))?.port)
        // With equal since, the known frontend beats the other server.
        assertEquals(5173, Previews.main(listOf(api, vite))?.port)
        // Next, the lower port wins.
        assertEquals(8080, Previews.main(listOf(api.copy(port = 9090), api))?.port)
        // With only an ephemeral port and a non-web port, there is no main server.
        assertNull(Previews.main(listOf(eph, PreviewPort(3000))))
        // Con path manda el path, aunque sea efímero; los duplicados por puerto se ven una vez.
        assertEquals(listOf(50000, 5173, 8080),
            Previews.visible(listOf(vite, api, eph.copy(path = "/app"), api.copy(addr = "::1"))).map { it.port })
        // An ephemeral port without a path is hidden.
        assertEquals(listOf(5173), Previews.visible(listOf(eph, vite)).map { it.port })
        // The port given as a string is accepted; every other field ends up at its default.
        assertEquals(PreviewPort(3000),
            Previews.port(j("""{"port":"3000","proc":"my app","path":"//evil","addr":"localhost","web":"true"}""")))
        // A blank sessionId rejects the whole message.
        assertNull(Previews.parseChanged(j("""{"sessionId":" ","ports":[]}""")))
    }

    @Test fun tunnel() {
        val ports = listOf(PreviewPort(3000, addr = "0.0.0.0"), PreviewPort(3000, addr = "::1"), PreviewPort(4000, addr = "10.0.0.2"))
        // For 3000, the loopback ::1 is chosen over 0.0.0.0.
        assertEquals("::1", PreviewTunnel.addrFor(ports, 3000))
        // A port bound only to another host address gets no tunnel address.
        assertNull(PreviewTunnel.addrFor(ports, 4000))
        assertEquals("http://localhost:49152/app?x=1", PreviewTunnel.localUrl(49152, "/app?x=1"))
        // Paths with a space or a backslash fall back to /.
        assertEquals("http://localhost:49152/", PreviewTunnel.localUrl(49152, "/a b"))
        assertEquals("http://localhost:49152/", PreviewTunnel.localUrl(49152, "/a\\b"))
        assertTrue(PreviewTunnel.ready(j("""{"previewTunnel":1}""")))
        // previewTunnel must be a number; the string 1 does not count.
        assertFalse(PreviewTunnel.ready(j("""{"previewTunnel":"1"}""")))
        assertEquals("Hace falta Touch ID para abrirla", PreviewTunnel.errorText("needs-registration", "x"))
        // An unknown-method error means the agent is too old to open previews.
        assertEquals("Este servidor todavía no abre previews: actualizalo", PreviewTunnel.errorText(null, "método desconocido: preview.open"))
        // Other messages are trimmed, with the inner line break turned into a space.
        assertEquals("puerto cerrado", PreviewTunnel.errorText(null, " puerto\ncerrado "))
        assertEquals("No se pudo abrir la preview", PreviewTunnel.errorText(null, " \n"))
    }

    @Test fun screenAndPane() {
        // A tap at 100,200 on a 400x600 view gives 100/400 = 0.25 and 200/600 rounded to 0.3333.
        assertEquals(0.25 to 0.3333, PreviewScreen.tap(100.0, 200.0, 400.0, 600.0))
        // A point outside the width, a zero width or NaN give null.
        assertNull(PreviewScreen.tap(401.0, 10.0, 400.0, 600.0))
        assertNull(PreviewScreen.tap(1.0, 1.0, 0.0, 600.0))
        assertNull(PreviewScreen.tap(Double.NaN, 1.0, 400.0, 600.0))
        // No width gives 1280; the height of 90.4 is raised to 160.
        assertEquals(1280 to 160, PreviewScreen.size(null, 90.4))
        // A width of 390.5 rounds up to 391; a height of 5000 is capped at 1600.
        assertEquals(391 to 1600, PreviewScreen.size(390.5, 5000.0))
        // An infinite width and a NaN height fall back to 1280 and 1600.
        assertEquals(1280 to 1600, PreviewScreen.size(Double.POSITIVE_INFINITY, Double.NaN))
        // view(100, 3000) comes out as 240 wide and 2000 high.
        assertEquals(240 to 2000, PreviewScreen.view(100.0, 3000.0))
        assertNull(PreviewScreen.view(0.0, 800.0))
        // A missing h is read as 0.
        assertEquals(ScreenFrame(7, "iVBOR", 390, 0), PreviewScreen.frame(j("""{"seq":7,"data":"iVBOR","w":390}""")))
        // Empty data or a missing seq gives null.
        assertNull(PreviewScreen.frame(j("""{"seq":7,"data":""}""")))
        assertNull(PreviewScreen.frame(j("""{"data":"iVBOR"}""")))
        assertTrue(PreviewScreen.canView(j("""{"version":2}""")))
        // version must be a number.
        assertFalse(PreviewScreen.canView(j("""{"version":"2"}""")))
        // Tabs become spaces, and blank text gives null.
        assertEquals("a b", PreviewScreen.text("a\tb"))
        assertNull(PreviewScreen.text(" \n"))
        // The emoji, two UTF-16 chars, is dropped whole rather than split, leaving 499.
        assertEquals(499, PreviewScreen.text("x".repeat(499) + "😀")?.length)
        assertEquals("Hace falta Touch ID para tocar la pantalla", PreviewScreen.errorText("needs-uv", null, "Touch ID"))
        // A known cut code maps to its own text; null gives the generic one.
        assertEquals("El agente no tiene un navegador abierto", PreviewScreen.cut(j("""{"code":"navegador"}""")))
        assertEquals("Se cortó la pantalla del agente", PreviewScreen.cut(null))
        // PaneSize: cols/rows en [1,1000], own true si falta.
        assertEquals(PaneSize(180, 46, true), PaneSize.parse(j("""{"cols":180,"rows":46}""")))
        assertEquals(PaneSize(1000, 1, false), PaneSize.parse(j("""{"cols":1000,"rows":1,"own":false}""")))
        assertNull(PaneSize.parse(j("""{"cols":0,"rows":46}""")))
        assertNull(PaneSize.parse(j("""{"cols":80,"rows":1001}""")))
        assertNull(PaneSize.parse(j("""{"cols":80}""")))
        // The xterm window-size sequence, with rows before columns.
        assertEquals("\u001B[8;46;180t", PaneSize(180, 46, true).resizeSequence)
    }
}
