/*
 * Immutable column record with identifiers, an offline flag, integer geometry, a MapaCuenta list
 * and counts; mas and ocultas default to zero.
 */
package app.dorberex.protocol

data class MapaColumna(
    val key: String,
    val agentId: String,
    val name: String,
    val offline: Boolean,
    val col: Int,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val cuentas: List<MapaCuenta>,
    val n: Int,
    val total: Int,
    val mas: Int = 0,
    val ocultas: Int = 0,
)
