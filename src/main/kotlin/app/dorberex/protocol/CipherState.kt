package app.dorberex.protocol

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * CipherState de Noise con AESGCM: nonce = 4 bytes en cero + contador n de 64 bits
 * big-endian, que sube tras cada mensaje; tag de 16 bytes. Sin clave, pasa el texto tal cual.
 */
internal class CipherState {
    private var k: ByteArray? = null
    private var n = 0L

    fun initializeKey(k: ByteArray) {
        this.k = k
        n = 0
    }

    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        val c = cipher(Cipher.ENCRYPT_MODE, ad) ?: return plaintext
        val out = c.doFinal(plaintext)
        n++
        return out
    }

    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        val c = cipher(Cipher.DECRYPT_MODE, ad) ?: return ciphertext
        val out = try {
            c.doFinal(ciphertext)
        } catch (e: GeneralSecurityException) {
            throw NoiseException("noise: no se pudo descifrar el mensaje")
        }
        n++
        return out
    }

    private fun cipher(mode: Int, ad: ByteArray): Cipher? {
        val key = k ?: return null
        val nonce = ByteBuffer.allocate(12).putInt(0).putLong(n).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(ad)
        }
    }
}
