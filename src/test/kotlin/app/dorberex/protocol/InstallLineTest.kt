/*
 * Checks how InstallLine picks agents and builds the install command. Toggling adds or removes an
 * agent name, and the token, owner and agents become flags after -s --. DEFAULT alone adds no
 * agents flag.
 */
package app.dorberex.protocol

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class InstallLineTest {
    private val base = "curl -fsSL https://setup.example/install.sh | sh"

    @Test fun installCommand() {
        val picked = InstallLine.toggle(InstallLine.toggle(InstallLine.DEFAULT, "grok"), "codex")
        // Picked names come back sorted, with DEFAULT's claude included.
        assertEquals(listOf("claude", "codex", "grok"), picked)
        assertEquals("$base -s -- --token T0k --owner ana --agents claude,codex,grok", InstallLine.build("T0k", "ana", picked))
        assertEquals(base, InstallLine.build())
        // An empty owner adds no flag.
        assertEquals("$base -s -- --token T0k", InstallLine.build("T0k", ""))
        // El owner solo va con un token no vacío.
        assertEquals(base, InstallLine.build("", "ana"))
        // Toggling claude off DEFAULT leaves nothing, which is written as none; the owner is
        // dropped because there is no token.
        assertEquals("$base -s -- --agents none", InstallLine.build(owner = "ana", agents = InstallLine.toggle(InstallLine.DEFAULT, "claude")))
        // Duplicates collapse; what remains equals the default, so no flag is produced.
        assertNull(InstallLine.agentsFlag(listOf("claude", "claude")))
        // Unknown names are dropped, which leaves none.
        assertEquals("none", InstallLine.agentsFlag(listOf("vim")))
        // A set is written sorted, joined by commas.
        assertEquals("codex,qwen", InstallLine.agentsFlag(setOf("qwen", "codex")))
    }
}
