package app.dorberex.protocol

import kotlin.comparisons.compareValues

class CopiaPorCarpeta : Comparator<Encargo.Copia> {
    override fun compare(a: Encargo.Copia, b: Encargo.Copia): Int = compareValues(a.carpeta, b.carpeta)
}
