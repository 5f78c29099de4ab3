package app.dorberex.protocol

/**
 * Aritmética Noise compartida: DH X25519, cipher AESGCM y hash SHA-256.
 */

const val PROTOCOL_NAME = "Noise_IK_25519_AESGCM_SHA256"
/**
 * Noise limit for a whole frame, tag included.
 */
const val MAX_MESSAGE = 65535
private const val DHLEN = 32
private const val HASHLEN = 32
private const val TAGLEN = 16

/** Plaintext máximo por frame Noise (limpio: menos TAGLEN). */
const val MAX_PLAINTEXT = MAX_MESSAGE - TAGLEN // 65519

/** DH: X25519(s del par local, clave pública del otro). */
internal fun dh(kp: KeyPair, publicKey: ByteArray): ByteArray = Crypto.x25519(kp.privateKey, publicKey)

/** HKDF de dos salidas sobre el chaining key. */
internal fun hkdf(chainingKey: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
    // The chaining key is the HMAC key, and ikm is mixed into it.
    val temp = Crypto.hmacSha256(chainingKey, ikm)
    val out1 = Crypto.hmacSha256(temp, byteArrayOf(0x01))
    // HKDF expand: the second output is keyed on temp over out1 followed by 0x02, so it chains
    // from the first output.
    val out2 = Crypto.hmacSha256(temp, concat(out1, byteArrayOf(0x02)))
    return Pair(out1, out2)
}
