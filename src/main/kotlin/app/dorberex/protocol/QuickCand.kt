package app.dorberex.protocol

/**
 * Un candidato ya evaluado para un repartido al vuelo: la sesion, su relacion y
 * su estado. Esta [listo] si esta viva, libre y sin bloqueo.
 */
data class QuickCand<S>(
    val session: S,
    val relacion: Encargo.Relation,
    val vivo: Boolean,
    val libre: Boolean,
    val block: String?,
) {
    /**
     * Any non-null block rules the candidate out, even when alive and free.
     */
    val listo get() = vivo && libre && block == null
}
