/*
 * Immutable data holder; `picked` is a set, so duplicates collapse.
 */
package app.dorberex.protocol

data class RepartirDraft(
    val tipo: String,
    val titulo: String,
    val texto: String,
    val picked: Set<String>,
    val editado: Boolean,
    val at: Long,
)
