package app.dorberex.protocol

class NodoAristaMasViejaPrimero(private val aristas: Map<String, Map<String, CadenaArista>>) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(EncargoCadenas.armarMasViejo(aristas, a), EncargoCadenas.armarMasViejo(aristas, b))
}
