package app.dorberex.protocol

/** Un conjunto de tiras, con un contador `mas`. */
data class CadenaTiras(
    val tiras: List<CadenaTira>,
    val mas: Int,
)
