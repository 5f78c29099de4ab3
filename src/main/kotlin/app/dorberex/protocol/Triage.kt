package app.dorberex.protocol

/**
 * Whether the current client may act on a session: take control, type, send or
 * approve. A session controlled from outside can't be acted on. Sessions nobody
 * shared are open to whoever sees them. A shared session requires "use" access
 * unless the client owns it; view-only clients are watch-only.
 */
fun canAct(control: String?, share: ShareInfo?, me: String?): Boolean {
    // Outside control blocks everyone, including the owner.
    if (control == "outside") return false
    if (share == null) return true
    if (share.owner == null && share.access == "use") return true
    if (me != null && share.owner == me) return true
    if (me != null && share.shares[me] == "use") return true
    return share.team == "use"
}

// ── Permission prompts: turn them into something you can decide.

/** The ask, in plain words. Computed from Claude Code's own prompt wording
 *  ("…needs your permission to use Edit", "…to use mcp__plugin_context-mode…").
 *  null = no tool named in the prompt. */
fun permissionHeadline(prompt: String?): String? {
    // A null prompt gets a generic ask. A prompt that names no tool gives null.
    if (prompt == null) return "Pide permiso para usar una herramienta."
    val tool = Regex("""needs your permission to use ([A-Za-z0-9_\-]+)""").find(prompt)
        ?.groupValues?.get(1) ?: return null
    return when {
        tool == "Bash" -> "Quiere correr un comando"
        tool == "Edit" -> "Quiere editar un archivo"
        tool == "MultiEdit" -> "Quiere editar archivos"
        tool == "Write" -> "Quiere crear un archivo"
        tool == "Read" -> "Quiere leer un archivo"
        tool == "Glob" || tool == "Grep" -> "Quiere buscar en los archivos"
        tool == "WebFetch" -> "Quiere abrir una página web"
        tool == "WebSearch" -> "Quiere buscar en la web"
        tool == "Task" -> "Quiere lanzar un subagente"
        tool.startsWith("mcp__") -> {
            // mcp__<server>__<tool> → the tool name and the server it comes from
            val p = tool.removePrefix("mcp__").split("__", limit = 2)
            if (p.size == 2) "Quiere usar ${p[1]} (de ${p[0]})" else "Quiere usar ${p[0]}"
        }
        else -> "Quiere usar $tool"
    }
}

fun permissionTool(prompt: String?): String? =
    Regex("""needs your permission to use ([A-Za-z0-9_\-]+)""").find(prompt ?: "")
        ?.groupValues?.get(1)

/** What the ask is about, varying with the tool — "el cambio", "el comando". */
fun permissionObject(prompt: String?): String {
    val t = permissionTool(prompt) ?: return "el pedido"
    return when (t) {
        "Edit", "MultiEdit", "Write", "NotebookEdit" -> "el cambio"
        "Bash" -> "el comando"
        "Read" -> "el archivo"
        "Glob", "Grep" -> "la búsqueda"
        "WebFetch" -> "la página"
        "WebSearch" -> "la búsqueda"
        else -> "el pedido"
    }
}

fun plural(n: Int, one: String, many: String) = "$n " + if (n == 1) one else many

// A permission prompt is painted as a box:
//   ╭──╮                 ← opening border (or a dashed rule)
//   │ <the command> │    ← the thing it wants to run
//   <question?>          ← "Do you want to proceed?"
//   <options>            ← 1. Yes / 2. No…
//   ╰──╯                 ← closing border
// Cut from the question back to the top border and you get the command that's
// actually waiting, already framed.
private fun isBorder(t: String) =
    t.length >= 3 && t.all { it == '─' || it == '━' || it == '╌' || it == '-' }

// How far above "Do you want to" to look for the command box.
private const val BLOCK_MAX_BACK = 200

// How many trailing lines the fallback keeps when no box is found.
private const val BLOCK_FALLBACK = 30

/** The bottom of the pane framed by the box: from its opening corner (or its
 *  dashed rule) to its closing corner, or a few lines past the question when
 *  no closing border shows up. */
fun permissionBlock(lines: List<String>): List<String>? {
    val all = lines.map { it.trimEnd() }
    val end = all.indexOfLast { it.isNotBlank() }
    if (end < 0) return null
    // The last question is used, so older prompts still in scrollback are ignored.
    val question = all.indexOfLast { "Do you want to" in it }
    if (question < 0) return permissionBlockFallback(all, end)
    // Walk up from the question to the box's top border.
    val first = if (all[question].trim().startsWith("╭")) question else {
        var first = -1; var i = question; val limit = maxOf(0, question - BLOCK_MAX_BACK)
        // The walk goes upward from the question and stops at the clamped limit, so a border more
        // than BLOCK_MAX_BACK lines above is never found.
        while (i in limit..question) {
            val t = all[i].trim()
            // A bare dashed rule counts as a top border, so the first rule above the question ends
            // the search even without a corner.
            if (t.startsWith("╭") || isBorder(t)) { first = i; break }
            i--
        }
        first
    }
    if (first < 0) return permissionBlockFallback(all, end)
    // Below the question: only options and the close of THIS box.
    val last = (question + 1..minOf(end, question + 20)).firstOrNull {
        val t = all[it].trim(); t.startsWith("╰") || isBorder(t)
    } ?: minOf(end, question + 20)
    return all.subList(first, last + 1)
}

/** The box's content with its frame stripped: drop the corners, drop the
 *  dashed rules, drop the side bars and one space of padding. */
fun unboxed(block: List<String>): List<String> = block.mapNotNull { ln ->
    val t = ln.trim()
    when {
        // Because isBorder needs at least 3 characters, a content line like "--" is kept.
        t.startsWith("╭") || t.startsWith("╰") || isBorder(t) -> null
        else -> t.removePrefix("│").removeSuffix("│").trimEnd().let {
            // Only one padding space is dropped, so the command's own indentation survives.
            if (it.startsWith(" ")) it.substring(1) else it   // side + padding
        }
    }
}

/** What wants approval, as it was typed: the frame's content, nothing more.
 *  Everything below the question is the picker, and it is not the command. */
fun permissionCommand(block: List<String>): List<String> {
    val inside = unboxed(block)
    val q = inside.indexOfFirst { "Do you want to" in it }
    return (if (q >= 0) inside.subList(0, q) else inside)
        .dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
}

/** What a numbered option means, in plain words; null when the line is not a
 *  known option. */
fun optionGloss(line: String): String? {
    val t = line.trim().removePrefix("│").removeSuffix("│").trim().removePrefix("❯").removePrefix(">").trim()
    // Only a single digit matches, so an option numbered 10 or above gets no gloss.
    val m = Regex("""^(\d)[.)]\s+(.+)$""").find(t) ?: return null
    val orig = m.groupValues[2].trim()
    val l = orig.lowercase()
    return when {
        // The specific "yes, and…" forms must be tested before the bare "yes" prefix, or they
        // would gloss as a plain "Sí".
        l.startsWith("yes, and don't ask again") || l.startsWith("yes, and do not ask again")
            -> "Sí, y no volver a preguntar ${dontAskAgain(orig)}"
        l.startsWith("yes, allow all edits") -> "Sí, y permitir todas las ediciones de esta sesión"
        l.startsWith("yes") -> "Sí"
        l.startsWith("no") -> "No, y decile qué hacer en cambio"
        else -> null
    }
}

/** What "don't ask again" covers, read out of the option's own "for X" clause.
 *  A trailing "in <dir>" is dropped; the scope is always this project. */
private fun dontAskAgain(orig: String): String {
    // "yes, and don't ask again for curl commands in /some/dir"
    var rest = orig.replace(Regex("""(?i)^yes, and (?:don'?t|do not) ask again\s*"""), "").trim()
        .removeSuffix(".").trim()
    // a trailing "in <project dir>" is noise, not scope
    val where = Regex("""(?i)\s+in\s+(\S+)$""").find(rest)?.let { rest.substring(0, it.range.first) } ?: rest
    rest = where.trim()
    val proj = "en este proyecto"
    val what = rest.lowercase()
    if (!what.startsWith("for ")) return "por esto $proj"
    val x = rest.substring(4).trim()
    val xl = x.lowercase()
    return when {
        xl.isEmpty() -> "por esto $proj"
        xl == "this command" -> "por este comando $proj"
        xl == "this file" -> "por este archivo $proj"
        // The session scope is the one case that gets no project suffix.
        xl == "this session" -> "en esta sesión"
        // dropLast(9) removes " commands". "`curl:*` commands" becomes "`curl:*`", then "curl:*"
        // once the backticks are trimmed, then "curl".
        xl.endsWith(" commands") -> "por los comandos `${x.dropLast(9).trim().trim('`').removeSuffix(":*")}` $proj"
        xl.endsWith(" command") -> "por el comando `${x.dropLast(8).trim().trim('`').removeSuffix(":*")}` $proj"
        else -> "por `${x.trim('`')}` $proj"
    }
}

/** screen index → gloss, for every option row. A label that wraps past one
 *  pane line is still one option: we stitch the wrap before we decide, and the
 *  gloss lands on the LAST line of the label. */
fun optionGlosses(lines: List<String>): Map<Int, String> {
    val out = linkedMapOf<Int, String>()
    var i = 0
    while (i < lines.size) {
        if (optionGloss(lines[i]) == null) { i++; continue }
        var j = i; var joined = lines[i].trim()
        // The label keeps wrapping until a blank line, the next option, or an "Esc…" hint line.
        while (j + 1 < lines.size && lines[j + 1].isNotBlank() &&
               optionGloss(lines[j + 1]) == null &&
               !lines[j + 1].trim().startsWith("Esc", ignoreCase = true)) {
            j++; joined += " " + lines[j].trim()
        }
        // The gloss is keyed to the label's last wrapped line, j, not to its first line, i.
        optionGloss(joined)?.let { out[j] = it }
        i = j + 1
    }
    return out
}

/** No box found: the last lines of the pane, leading blanks dropped. */
private fun permissionBlockFallback(all: List<String>, end: Int): List<String> =
    all.subList(0, end + 1).takeLast(BLOCK_FALLBACK).dropWhile { it.isBlank() }
