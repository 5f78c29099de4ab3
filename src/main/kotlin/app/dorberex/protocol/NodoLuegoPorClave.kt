package app.dorberex.protocol

class NodoLuegoPorClave(private val anterior: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val primero = anterior.compare(a, b)
        // Ties under [anterior] fall back to the key string, giving a total order.
        return if (primero != 0) primero else compareValues(a, b)
    }
}
