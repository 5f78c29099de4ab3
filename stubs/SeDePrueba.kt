// Reemplaza lo que la app le pasa a SeFlow: el enclave seguro del teléfono (SeBridge), acá una llave
// EC P-256 por software, y el llavero donde guarda su llave (SeKeys), acá en memoria. verificaSe es la
// comprobación que hace el agente con el mismo esquema (SHA256withECDSA, pública X.509 en base64url).
package app.dorberex.protocol.stubs

import app.dorberex.protocol.SeBridge
import app.dorberex.protocol.SeKey
import app.dorberex.protocol.SeKeys
import app.dorberex.protocol.SeSupport
import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** Enclave por software: el «sobre» es la privada PKCS#8 en base64url. */
class SeBridgeDePrueba : SeBridge {
    /**
     * Always reports Ready, and sign ignores reason; the private key is held in software, not in
     * the phone's enclave.
     */
    override fun support() = SeSupport.Ready

    override suspend fun create(): SeKey {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        return SeKey(b64u(kp.public.encoded), b64u(kp.private.encoded))
    }

    override suspend fun sign(blob: String, messages: List<ByteArray>, reason: String): List<String> {
        val k = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64u(blob)))
        return messages.map { m -> b64u(Signature.getInstance("SHA256withECDSA").run { initSign(k); update(m); sign() }) }
    }
}

/** Llavero en memoria. */
class SeKeysDePrueba : SeKeys {
    private var k: SeKey? = null
    override suspend fun load() = k
    override suspend fun save(k: SeKey) { this.k = k }
    override suspend fun delete() { k = null }
}

fun verificaSe(publicKey: String?, msg: String, signature: String?): Boolean = runCatching {
    val k = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64u(publicKey!!)))
    Signature.getInstance("SHA256withECDSA").run { initVerify(k); update(msg.encodeToByteArray()); verify(unb64u(signature!!)) }
}.getOrDefault(false)
