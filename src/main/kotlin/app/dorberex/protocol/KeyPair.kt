/*
 * Pairs an X25519 private key with its public key, which the companion derives from the private
 * key.
 */
package app.dorberex.protocol

/** An X25519 key pair. */
class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray) {
    companion object {
        fun generate(): KeyPair = fromPrivate(Crypto.x25519Generate())
        /**
         * The public key comes from the given private key, so the two match.
         */
        fun fromPrivate(privateKey: ByteArray): KeyPair =
            KeyPair(privateKey, Crypto.x25519Public(privateKey))
    }
}
