package app.dorberex.protocol

/**
 * Canal Noise post-handshake. [encrypt] usa la cifra de envío y [decrypt] la de recepción.
 */
class Transport internal constructor(
    private val sendCs: CipherState,
    private val recvCs: CipherState,
    val handshakeHash: ByteArray,
    val remoteStatic: ByteArray,
) {
    /**
     * The check counts the 16-byte tag and runs before encryptWithAd, so an oversize message never
     * reaches the send cipher.
     */
    fun encrypt(plaintext: ByteArray): ByteArray {
        // 16 bytes de tag; máximo de un mensaje Noise: 65535
        if (plaintext.size + 16 > MAX_MESSAGE) throw NoiseException("noise: mensaje demasiado largo (partilo)")
        return sendCs.encryptWithAd(ByteArray(0), plaintext)
    }

    /**
     * Noise nonces count up per direction, so messages must be decrypted in the order the peer
     * encrypted them.
     */
    fun decrypt(ciphertext: ByteArray): ByteArray = recvCs.decryptWithAd(ByteArray(0), ciphertext)
}
