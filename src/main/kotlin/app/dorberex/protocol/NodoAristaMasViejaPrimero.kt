package app.dorberex.protocol

class NodoAristaMasViejaPrimero(private val aristas: Map<String, Map<String, CadenaArista>>) : Comparator<String> {
    /**
     * Ascending: the smallest aristaMasVieja value sorts first; equal values tie.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(EncargoCadenas.aristaMasVieja(aristas, a), EncargoCadenas.aristaMasVieja(aristas, b))
}
