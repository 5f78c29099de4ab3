package app.dorberex.protocol

/** Orden por createdAt del grant; sin createdAt cuenta como 0. */
class GrantPorFecha : Comparator<CadenaGrant> {
    /**
     * A missing createdAt counts as 0L, so undated grants sort before any grant with a positive
     * timestamp.
     */
    override fun compare(a: CadenaGrant, b: CadenaGrant): Int =
        compareValues(a.createdAt ?: 0L, b.createdAt ?: 0L)
}
