/*
 * Compares quotas by the wrapped comparator first, then by account when that comparator ties.
 */
package app.dorberex.protocol

class QuotaLuegoPorCuenta(private val previous: Comparator<Quota>) : Comparator<Quota> {
    override fun compare(a: Quota, b: Quota): Int {
        val c = previous.compare(a, b)
        return if (c != 0) { c } else compareValues(a.account, b.account)
    }
}
