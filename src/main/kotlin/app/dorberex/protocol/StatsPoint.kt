package app.dorberex.protocol

/** Una muestra de estadísticas: momento, cpu y memoria usada. */
data class StatsPoint(val at: Long, val cpu: Double, val memUsed: Long)
