/*
 * Loads, saves and deletes an SeKey through suspending calls; load may return null.
 */
package app.dorberex.protocol

interface SeKeys {
    suspend fun load(): SeKey?
    suspend fun save(k: SeKey)
    suspend fun delete()
}
