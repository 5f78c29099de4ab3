package app.dorberex.protocol

class NodoAristaMasNuevaPrimero(private val aristas: Map<String, Map<String, CadenaArista>>) : Comparator<String> {
    /**
     * Arguments swapped so the larger aristaMasNueva value sorts first.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(EncargoCadenas.aristaMasNueva(aristas, b), EncargoCadenas.aristaMasNueva(aristas, a))
}
