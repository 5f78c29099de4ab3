package app.dorberex.protocol

/**
 * Decision de seleccion: [pick] el candidato elegido, si hay, y los candidatos
 * separados en listos y resto.
 */
data class QuickChoice<S>(
    val pick: QuickCand<S>?,
    val listos: List<QuickCand<S>>,
    val resto: List<QuickCand<S>>,
)
