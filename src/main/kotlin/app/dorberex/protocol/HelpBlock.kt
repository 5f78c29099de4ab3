package app.dorberex.protocol

/** Un bloque de la respuesta del bot: un párrafo o una lista de ítems. */
sealed interface HelpBlock {
    data class Para(val spans: List<HelpSpan>) : HelpBlock

    /**
     * Each inner list holds the spans of one list item.
     */
    data class Items(val ordered: Boolean, val items: List<List<HelpSpan>>) : HelpBlock
}
