/*
 * Bundles a count with optional used, max and exp values, compared by value.
 */
package app.dorberex.protocol

data class CadenaEncarga(val n: Int, val used: Long?, val max: Long?, val exp: Long?)
