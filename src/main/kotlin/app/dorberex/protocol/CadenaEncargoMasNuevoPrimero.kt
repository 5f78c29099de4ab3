package app.dorberex.protocol

/** Orden por sentAt descendente: los más nuevos primero; sin sentAt cuenta como 0. */
class CadenaEncargoMasNuevoPrimero : Comparator<CadenaEncargo> {
    override fun compare(a: CadenaEncargo, b: CadenaEncargo): Int =
        compareValues(b.sentAt ?: 0L, a.sentAt ?: 0L)
}
