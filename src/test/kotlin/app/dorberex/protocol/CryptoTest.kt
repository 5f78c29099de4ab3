/*
 * Checks the crypto layer: a full IK handshake between an initiator and a responder, then
 * transport encryption in both directions, fixed X25519 and Ed25519 vectors, and a signature made
 * from the team recovery seed. The signature is verified with the JDK's Ed25519 provider,
 * separately from the project's own signing code. It must verify only against the recovery public
 * key derived for the same organisation.
 */
package app.dorberex.protocol

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CryptoTest {
    /**
     * Reads each pair of hex digits as one byte; toByte wraps values above 127 into negative
     * bytes.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun verifica(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        // The raw public key gets a fixed prefix so that KeyFactory can read it as an X.509
        // encoded key.
        val x509 = concat(hex("302a300506032b6570032100"), pub)
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(x509))
        return Signature.getInstance("Ed25519").run { initVerify(key); update(msg); verify(sig) }
    }

    @Test
    fun handshakeIkYTransporte() {
        val agente = KeyPair.generate()
        val disp = KeyPair.generate()
        // The initiator is given the responder's static key in advance as rs; the responder learns
        // the initiator's key from message 1, as the check on resp.rs shows. Both sides use the
        // same prologue.
        val ini = IKHandshake(initiator = true, prologue = "p".encodeToByteArray(), s = disp, rs = agente.publicKey)
        val resp = IKHandshake(initiator = false, prologue = "p".encodeToByteArray(), s = agente)

        val m1 = ini.writeMessage1("hola".encodeToByteArray())
        assertEquals("hola", resp.readMessage1(m1).decodeToString())
        assertArrayEquals(disp.publicKey, resp.rs)
        val (m2, tResp) = resp.writeMessage2("chau".encodeToByteArray())
        val (p2, tIni) = ini.readMessage2(m2)
        assertEquals("chau", p2.decodeToString())
        // Equal handshake hashes show that both sides processed the same transcript.
        assertArrayEquals(tIni.handshakeHash, tResp.handshakeHash)

        // Three rounds in each direction check that the send and receive counters stay in step on
        // both sides.
        for (i in 0..2) {
            assertEquals("a$i", tResp.decrypt(tIni.encrypt("a$i".encodeToByteArray())).decodeToString())
            assertEquals("b$i", tIni.decrypt(tResp.encrypt("b$i".encodeToByteArray())).decodeToString())
        }
        val c = tIni.encrypt("x".encodeToByteArray())
        // Flipping the lowest bit of the first byte must make decryption fail with NoiseException.
        assertThrows(NoiseException::class.java) { tResp.decrypt(c.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }) }
        // Un fallo no corre el contador: el mensaje legítimo sigue entrando.
        assertEquals("x", tResp.decrypt(c).decodeToString())
        // Sin la clave estática correcta, el mensaje 1 no se abre.
        val otro = IKHandshake(initiator = false, s = KeyPair.generate())
        // A responder holding a different static key cannot open message 1 addressed to agente's
        // key.
        assertThrows(NoiseException::class.java) { otro.readMessage1(IKHandshake(true, s = disp, rs = agente.publicKey).writeMessage1()) }
    }

    @Test
    fun vectoresRfc() {
        // RFC 7748 §6.1
        val a = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
        val b = hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb")
        val aPub = Crypto.x25519Public(a)
        val bPub = Crypto.x25519Public(b)
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", aPub.toHex())
        assertEquals("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", bPub.toHex())
        val k = "4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"
        assertEquals(k, Crypto.x25519(a, bPub).toHex())
        assertEquals(k, Crypto.x25519(b, aPub).toHex())

        // RFC 8032 §7.1, TEST 1
        val seed = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")
        // Derives the public key from the seed alone.
        assertEquals("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", Ed25519Jvm.publicOf(seed).toHex())
        assertEquals(
            "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b",
            Crypto.ed25519Sign(seed, ByteArray(0)).toHex(),
        )
    }

    @Test
    fun firmaConLaSemillaDeRecuperacion() {
        val code = Team.newRecoveryCode()
        val msg = "dorberex|org-1|transfer".encodeToByteArray()
        // The signing seed and the public key both come from the same org id and recovery code.
        val sig = Crypto.ed25519Sign(Team.recoverySeed("org-1", code), msg)
        val pub = unb64u(Team.recoveryPublic("org-1", code))
        assertTrue(verifica(pub, msg, sig))
        // The same code under "org-2" yields a key that rejects the signature, so the org id
        // changes the derived key.
        assertFalse(verifica(unb64u(Team.recoveryPublic("org-2", code)), msg, sig))
    }
}
