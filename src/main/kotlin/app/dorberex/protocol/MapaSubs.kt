package app.dorberex.protocol

/**
 * Subs mini-mapa: cuántos hay, cuántos trabajan y cuántos necesitan algo.
 */
data class MapaSubs(val n: Int, val working: Int, val needs: Int)
