/*
 * Holds one report row as immutable data; createdAt may be null but, unlike the last four fields,
 * has no default.
 */
package app.dorberex.protocol

data class ReporteFila(
    val id: String,
    val ref: String,
    val tipo: String,
    val titulo: String,
    val estado: String,
    val createdAt: String?,
    val notaPublica: String? = null,
    val resueltoEn: String? = null,
    val duplicadoDe: String? = null,
    val nuevoCambio: Boolean = false,
)
