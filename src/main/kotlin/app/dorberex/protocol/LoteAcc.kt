/*
 * Holds a batch's fixed id, title and total with mutable counters.
 */
package app.dorberex.protocol

/** Acumulador de Lote. */
class LoteAcc(val id: String, val titulo: String, val total: Int) {
    /**
     * All three start at zero; callers update them directly.
     */
    var sentAt: Long = 0; var k = 0; var cuantos = 0
}
