/*
 * Holds one batch failure: which side failed, its code and error text.
 */
package app.dorberex.protocol

data class LoteFallo(val to: EncargoSide, val code: String, val error: String)
