/*
 * Turns help-answer Markdown into blocks: parse walks lines, grouping consecutive list items into
 * one Items block and other lines into paragraphs, while inline splits text into plain, bold and
 * code spans.
 */
package app.dorberex.protocol

/** Mini-parser Markdown para las respuestas de ayuda. Sin librerías: listas con '-', '*', '•' y '1.'/'1)', negrita **, código `, títulos #. */
object HelpMarkdown {
    // Listas: capturan los ítems consecutivos (bullet '-'/'*'/'•' u orden '1.'/'1)').
    private val ITEM = Regex("""^(?:([-*•])|(\d+)[.)])\s+(.*)$""")
    private val INLINE = Regex("`([^`\\n]+)`|\\*\\*([^*\\n]+)\\*\\*")
    /**
     * Headings only lose their # prefix and then join paragraph text like any other line.
     */
    private val HEADING = Regex("""^#{1,6}\s+""")

    /**
     * Example: "a **b** `c`" gives Text "a ", Bold "b", Text " ", Code "c".
     */
    fun inline(text: String): List<HelpSpan> {
        val out = ArrayList<HelpSpan>()
        var pos = 0
        for (m in INLINE.findAll(text)) {
            if (m.range.first > pos) out += HelpSpan(text.substring(pos, m.range.first))
            if (m.groups[1] != null) out += HelpSpan(m.groups[1]!!.value, HelpSpan.Kind.Code)
            else out += HelpSpan(m.groupValues[2], HelpSpan.Kind.Bold)
            pos = m.range.last + 1
        }
        if (pos < text.length) out += HelpSpan(text.substring(pos))
        return out
    }

    fun parse(md: String): List<HelpBlock> {
        val out = ArrayList<HelpBlock>()
        var list: HelpBlock.Items? = null
        val para = ArrayList<String>()
        fun flush() { if (para.isNotEmpty()) { out += HelpBlock.Para(inline(para.joinToString(" "))); para.clear() } }
        for (raw in md.replace("\r", "").split('\n')) {
            val line = raw.trim()
            val m = ITEM.find(line)
            if (m != null) {
                // A numbered marker leaves group 1 null, which makes the list ordered, and a
                // change of list kind closes the current list first.
                flush(); val ordered = m.groups[1] == null
                if (list?.ordered != ordered) list = closeList(list, out)
                // The Items block is rebuilt with the new item appended, and it starts empty after
                // closeList returns null.
                list = HelpBlock.Items(ordered, list?.items.orEmpty() + listOf(inline(m.groupValues[3])))
            } else if (line.isEmpty()) { flush(); list = closeList(list, out) }
            else { list = closeList(list, out); para += line.replace(HEADING, "") }
        }
        // Emits whatever paragraph or list is still open when the input ends.
        flush(); closeList(list, out)
        return out
    }

    private fun closeList(list: HelpBlock.Items?, out: MutableList<HelpBlock>): HelpBlock.Items? {
        list?.let { out += it }; return null
    }
}
