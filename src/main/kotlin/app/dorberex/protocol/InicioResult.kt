/*
 * Bundles an EncargoGrant with two strings; error and receive default to null when omitted.
 */
package app.dorberex.protocol

data class InicioResult(
  val grant: EncargoGrant,
  val text: String,
  val pedido: String,
  val error: String? = null,
  val receive: Boolean? = null,
)
