/*
 * Holds the Noise handshake's running hash h and chaining key ck; mixKey, mixHash and the
 * encrypt/decrypt calls update them in call order, and split derives two ciphers from ck.
 */
package app.dorberex.protocol

internal class SymmetricState(protocolName: String) {
    val cs = CipherState()
    var h: ByteArray            // handshake hash
    var ck: ByteArray           // chaining key

    init {
        val nameBytes = protocolName.encodeToByteArray()
        // Names up to 32 bytes are zero-padded (a 30-byte name gains two zeros); longer names are
        // SHA-256 hashed.
        h = if (nameBytes.size <= 32) nameBytes.copyOf(32) else Crypto.sha256(nameBytes)
        ck = h
    }

    fun mixKey(ikm: ByteArray) {
        val (newCk, tempK) = hkdf(ck, ikm)
        ck = newCk
        cs.initializeKey(tempK.copyOf(32))
    }

    fun mixHash(data: ByteArray) {
        h = Crypto.sha256(concat(h, data))
    }

    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        val ct = cs.encryptWithAd(h, plaintext)
        mixHash(ct)
        return ct
    }

    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val pt = cs.decryptWithAd(h, ciphertext)
        // The hash absorbs the ciphertext, matching encryptAndHash on the sending side.
        mixHash(ciphertext)
        return pt
    }

    fun split(): Pair<CipherState, CipherState> {
        // Empty input keying material.
        val (k1, k2) = hkdf(ck, ByteArray(0))
        val c1 = CipherState().apply { initializeKey(k1.copyOf(32)) }
        val c2 = CipherState().apply { initializeKey(k2.copyOf(32)) }
        return c1 to c2
    }
}
