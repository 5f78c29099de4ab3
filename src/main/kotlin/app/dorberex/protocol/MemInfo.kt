package app.dorberex.protocol

/** Memory stats: total, available and swap, plus an optional limit. */
data class MemInfo(
    val total: Long,
    val avail: Long,
    val swapTotal: Long,
    val swapUsed: Long,
    /** Memory limit in bytes; null when there is none. */
    val limit: Long?,
    /** Memory counted against the limit. */
    val limitUsed: Long?,
)
