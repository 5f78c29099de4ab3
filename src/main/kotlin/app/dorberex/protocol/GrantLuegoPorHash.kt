package app.dorberex.protocol

class GrantLuegoPorHash(private val anterior: Comparator<CadenaGrant>) : Comparator<CadenaGrant> {
    override fun compare(a: CadenaGrant, b: CadenaGrant): Int {
        // Ties under `anterior` fall back to hash, so grants equal in the first order still sort
        // deterministically.
        val primero = anterior.compare(a, b)
        return if (primero != 0) primero else compareValues(a.hash, b.hash)
    }
}
