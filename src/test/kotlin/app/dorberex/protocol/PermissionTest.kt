/*
 * Checks how a permission prompt is read from terminal pane lines. permissionHeadline,
 * permissionTool and permissionObject turn the request sentence into Spanish text. permissionBlock
 * cuts the prompt out of the pane, using its box, a dashed rule or the last lines.
 * permissionCommand takes what is being asked for from that block. optionGloss and optionGlosses
 * translate the numbered options, keyed by line index.
 */
package app.dorberex.protocol

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PermissionTest {
    /**
     * Builds the request sentence that the headline functions parse, for one tool name.
     */
    private fun ask(tool: String) = "Claude needs your permission to use $tool"

    /**
     * A pane with the input box on top, the prompt box below it and a blank trailing line; only
     * the last box is the prompt.
     */
    private val boxedPane = listOf(
        "╭──────────────╮",
        "│ > hola       │",
        "╰──────────────╯",
        "● Voy a borrar build.",
        "╭────────────────────────────────╮",
        "│ Bash command                   │",
        "│                                │",
        "│   rm -rf build                 │",
        "│   Borra la carpeta build       │",
        "│                                │",
        "│ Do you want to proceed?        │",
        "│ ❯ 1. Yes                       │",
        "│   2. No, and tell Claude what to do differently (esc) │",
        "╰────────────────────────────────╯",
        "   ",
    )

    @Test
    fun `a boxed prompt becomes its headline, its command and its options`() {
        assertEquals("Quiere correr un comando", permissionHeadline(ask("Bash")))
        assertEquals("el comando", permissionObject(ask("Bash")))
        val block = permissionBlock(boxedPane)!!
        // The block is the last box with its borders included and trailing spaces trimmed.
        assertEquals(boxedPane.subList(4, 14).map { it.trimEnd() }, block)
        // Borders and padding are removed and the prompt question is left out; the command keeps
        // its indent relative to the box.
        assertEquals(listOf("Bash command", "", "  rm -rf build", "  Borra la carpeta build"), permissionCommand(block))
        // Keys index the list passed in; in unboxed(block) Yes sits at 6 and No at 7.
        assertEquals(mapOf(6 to "Sí", 7 to "No, y decile qué hacer en cambio"), optionGlosses(unboxed(block)))
    }

    @Test
    fun `headline, tool and object for each kind of ask`() {
        // An mcp__ name with a plugin part shows the tool and names its plugin.
        assertEquals("Quiere usar ctx_execute (de plugin_context-mode)", permissionHeadline(ask("mcp__plugin_context-mode__ctx_execute")))
        // With no plugin part, only the name after mcp__ is kept.
        assertEquals("Quiere usar solo", permissionHeadline(ask("mcp__solo")))
        assertEquals("Quiere usar NotebookEdit", permissionHeadline(ask("NotebookEdit")))
        assertEquals("el cambio", permissionObject(ask("NotebookEdit")))
        assertEquals("la búsqueda", permissionObject(ask("Grep")))
        // With no request text the headline is generic; text of any other shape gives null.
        assertEquals("Pide permiso para usar una herramienta.", permissionHeadline(null))
        assertNull(permissionHeadline("Claude quiere algo")); assertNull(permissionTool(null))
        // Tools with no known object, such as Task, fall back to el pedido.
        assertEquals("el pedido", permissionObject(null)); assertEquals("el pedido", permissionObject(ask("Task")))
    }

    @Test
    fun `without a box the block runs from the dashed rule, or falls back to the last lines`() {
        val ruled = listOf(
            "⏺ Edit(a.kt)", "──────────────", " Edit file", " a.kt",
            " Do you want to make this edit to a.kt?", " ❯ 1. Yes",
            "   2. Yes, allow all edits during this session (shift+tab)", "", "",
        )
        val block = permissionBlock(ruled)!!
        // The block runs from the dashed rule to the last option; trailing blank lines are
        // dropped.
        assertEquals(ruled.subList(1, 7), block)
        // The rule and the question are left out and the remaining lines are trimmed.
        assertEquals(listOf("Edit file", "a.kt"), permissionCommand(block))
        // Here the keys index the whole pane.
        assertEquals(mapOf(5 to "Sí", 6 to "Sí, y permitir todas las ediciones de esta sesión"), optionGlosses(ruled))
        val long = (1..40).map { "l$it" } + listOf("", "")
        // With no box or rule, the block is the last 30 lines once trailing blanks are dropped.
        assertEquals((11..40).map { "l$it" }, permissionBlock(long))
        // A leading blank line is skipped and trailing spaces are trimmed.
        assertEquals(listOf("hola  x", " Do you want to proceed?"), permissionBlock(listOf("", "hola  x ", " Do you want to proceed?")))
        // A pane that is all blank has no block.
        assertNull(permissionBlock(listOf("", "  ")))
        // A block with no markers comes back unchanged.
        assertEquals(listOf("a", "b"), permissionCommand(listOf("a", "b")))
    }

    @Test
    fun `options gloss over a wrapped label and read the scope of don't ask again`() {
        val pane = listOf(
            " Do you want to proceed?",
            " ❯ 1. Yes",
            "   2. Yes, and don't ask again for npm run",
            "   commands in /home/ana/proj",
            "   3. No, and tell Claude what to do differently (esc)",
            " Esc to cancel",
        )
        // Option 2 wraps over two lines and its gloss is keyed at 3, the last of them; the path
        // becomes en este proyecto.
        assertEquals(mapOf(1 to "Sí", 3 to "Sí, y no volver a preguntar por los comandos `npm run` en este proyecto",
            4 to "No, y decile qué hacer en cambio"), optionGlosses(pane))
        fun again(s: String) = optionGloss("2. Yes, and don't ask again $s")?.removePrefix("Sí, y no volver a preguntar ")
        // A trailing :* is dropped from the command, and a path, even one ending in a dot, becomes
        // en este proyecto.
        assertEquals("por el comando `git diff` en este proyecto", again("for `git diff:*` command in /x."))
        assertEquals("por este archivo en este proyecto", again("for this file"))
        assertEquals("en esta sesión", again("for this session"))
        // Any other rule text is quoted as it stands.
        assertEquals("por `Read(~/x)` en este proyecto", again("for Read(~/x)"))
        // A path alone gives por esto.
        assertEquals("por esto en este proyecto", again("in /home/ana"))
        // A ")" after the number and box bars are accepted; an unknown label or a line with no
        // number gives null.
        assertEquals("Sí", optionGloss("│ 1) yes │")); assertNull(optionGloss("3. Quizás")); assertNull(optionGloss("Yes"))
    }
}
