package app.dorberex.protocol

/**
 * El puente con el enclave seguro. Las llaves las crea y las guarda el enclave; este objeto trae y
 * lleva bytes opacos.
 */
interface SeBridge {
    /** Si el enclave está disponible. */
    fun support(): SeSupport

    /** Crea la llave en el enclave y la devuelve. */
    suspend fun create(): SeKey

    /** Firma los mensajes con la llave del sobre `blob`. */
    suspend fun sign(blob: String, messages: List<ByteArray>, reason: String): List<String>
}
