package app.dorberex.protocol

import kotlin.comparisons.compareValues

// Orden descendente por ts (null primero, como compareValues).
class ActivityRowMasNuevaPrimero : Comparator<ActivityRow> {
    override fun compare(a: ActivityRow, b: ActivityRow) = compareValues(b.ts, a.ts)
}
