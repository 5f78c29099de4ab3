package app.dorberex.protocol

/** La proyección del árbol, todo derivado de la lista observada. */
data class HijosView(
    val n: Int,
    val working: Int,
    val needs: Int,
    val title: String,
    val lines: List<HijoLine>,
)
