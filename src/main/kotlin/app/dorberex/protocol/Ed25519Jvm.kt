package app.dorberex.protocol

/**
 * Ed25519 → clave pública CRUDA de 32 bytes a partir de una semilla de 32 bytes.
 */
object Ed25519Jvm {
    /**
     * The key pair depends only on the seed, so the same 32 bytes always give the same public key.
     */
    fun publicOf(seed: ByteArray): ByteArray {
        require(seed.size == 32) { "semilla de 32 bytes" }
        // Fuente "aleatoria" que entrega siempre la semilla: el generador la toma
        // como clave privada y el par resulta determinista.
        val seedRandom = object : java.security.SecureRandom() {
            override fun nextBytes(bytes: ByteArray) {
                // Any other request size fails, so the key never comes from partial or padded seed
                // bytes.
                require(bytes.size == 32)
                seed.copyInto(bytes)
            }
        }
        val kpg = java.security.KeyPairGenerator.getInstance("Ed25519")
        kpg.initialize(java.security.spec.NamedParameterSpec.ED25519, seedRandom)
        val kp = kpg.generateKeyPair()
        // La codificación X.509 termina con los 32 bytes de la clave cruda.
        return (kp.public.encoded).takeLast(32).toByteArray()
    }
}
