package app.dorberex.protocol

/** Resource snapshot of a server: system numbers plus per-session and per-shell groups. */
data class ServerStats(
    val host: String,
    val at: Long,
    val cpuPct: Double,
    val load: List<Double>,
    val cores: Int,
    val mem: MemInfo,
    val disks: List<DiskInfo>,
    val sessions: List<ResGroup>,
    val shells: List<ResGroup>,
    val othersCpu: Double,
    val othersRss: Long,
    val history: List<StatsPoint>,
    val watching: Boolean,
) {
    /** All groups: sessions followed by shells. */
    val groups: List<ResGroup> get() = sessions + shells

    /**
     * Searches sessions only and returns the first match, so a later group with a duplicate id is
     * never returned.
     */
    fun session(id: String): ResGroup? = sessions.firstOrNull { it.id == id }

    /**
     * Matches shells by name; null when absent.
     */
    fun shell(name: String): ResGroup? = shells.firstOrNull { it.name == name }
}
