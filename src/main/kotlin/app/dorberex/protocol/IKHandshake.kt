package app.dorberex.protocol

/**
 * `Noise_IK_25519_AESGCM_SHA256` — the two-message IK handshake: the initiator already knows the
 * responder's static key and transmits its own encrypted under both DH terms.
 *
 * ```
 *   <- s
 *   ...
 *   -> e, es, s, ss
 *   <- e, ee, se
 * ```
 *
 * After message 2, both sides run [SymmetricState.split] and emit a [Transport]: send/recv keyed
 * with opposite directions of `split()`, the peer's static key, and the handshake hash.
 *
 * Roles are runtime [initiator] flags. Enforces IK message ordering: message 1 carries
 * `e, es, s, ss`; message 2 carries `e, ee, se`.
 */
class IKHandshake(
    private val initiator: Boolean,
    prologue: ByteArray = ByteArray(0),
    /** Our static keypair. */
    private val s: KeyPair,
    /** The peer's static public key (the initiator must supply it up front). */
    rs: ByteArray? = null,
    /** Pin our ephemeral. */
    private val fixedE: KeyPair? = null,
) {
    var rs: ByteArray? = rs
        private set
    private val ss = SymmetricState(PROTOCOL_NAME)
    private var e: KeyPair? = null
    private var re: ByteArray? = null
    /** 0 = before message 1, 1 = after message 1, 2 = done. */
    private var step = 0

    /**
     * Pre-message `<- s`: both sides hash the responder's static after the prologue. The initiator
     * uses rs and the responder its own key; any mismatch makes the first decryption fail.
     */
    init {
        ss.mixHash(prologue)
        if (initiator) {
            val r = rs
            // An X25519 public key is exactly 32 bytes.
            if (r == null || r.size != 32) throw NoiseException("noise: el iniciador necesita la clave estática del otro lado")
            ss.mixHash(r)
        } else {
            ss.mixHash(s.publicKey)
        }
    }

    private fun expect(initiator: Boolean, step: Int) {
        // Each method runs once, in order, and only for its role. A repeat or wrong-role call
        // throws.
        if (this.initiator != initiator || this.step != step) throw NoiseException("noise: mensaje de handshake fuera de orden")
    }

    /** Initiator → message 1: `-> e, es, s, ss` + payload. Requires [rs]. */
    fun writeMessage1(payload: ByteArray = ByteArray(0)): ByteArray {
        expect(true, 0)
        // fixedE pins the ephemeral. Otherwise each handshake generates a fresh one.
        val e = fixedE ?: KeyPair.generate(); this.e = e
        // init already rejected a null rs for the initiator.
        val rs = this.rs!!
        ss.mixHash(e.publicKey)       // e
        ss.mixKey(dh(e, rs))          // es
        val encS = ss.encryptAndHash(s.publicKey) // s
        ss.mixKey(dh(s, rs))          // ss
        val encP = ss.encryptAndHash(payload)     // message payload, last
        step = 1
        return limit(concat(e.publicKey, encS, encP))
    }

    /** Responder ← message 1 → payload. Learns the initiator's static. */
    fun readMessage1(msg: ByteArray): ByteArray {
        expect(false, 0)
        // Minimum 96 bytes: 32 for the ephemeral, 48 for the encrypted static (32 + 16 tag), and
        // 16 for the tag of an empty payload.
        if (msg.size < 32 + 48 + 16) throw NoiseException("noise: mensaje 1 demasiado corto")
        val re = msg.copyOfRange(0, 32); this.re = re
        ss.mixHash(re)                // e
        ss.mixKey(dh(s, re))          // es
        // The responder learns the initiator's static here. The following `ss` mix needs it, so
        // this order is fixed.
        rs = ss.decryptAndHash(msg.copyOfRange(32, 80)) // s
        ss.mixKey(dh(s, requireNotNull(rs)))  // ss
        val payload = ss.decryptAndHash(msg.copyOfRange(80, msg.size))
        step = 1
        return payload
    }

    /** Responder → message 2: `<- e, ee, se` + payload; completes the handshake. */
    fun writeMessage2(payload: ByteArray = ByteArray(0)): Pair<ByteArray, Transport> {
        expect(false, 1)
        val e = fixedE ?: KeyPair.generate(); this.e = e
        ss.mixHash(e.publicKey)       // e
        ss.mixKey(dh(e, re!!))        // ee
        ss.mixKey(dh(e, rs!!))        // se
        val encP = ss.encryptAndHash(payload)
        step = 2
        // split gives (initiator send, initiator receive). The responder passes them swapped
        // relative to readMessage2, so each side's send key is the other's receive key.
        val (tSend, tRecv) = ss.split()
        val out = limit(concat(e.publicKey, encP))
        return out to Transport(tRecv, tSend, ss.h, rs!!)
    }

    /** Initiator ← message 2. Completes the handshake. */
    fun readMessage2(msg: ByteArray): Pair<ByteArray, Transport> {
        expect(true, 1)
        // Minimum 48 bytes: 32 for the ephemeral plus the 16-byte tag of an empty payload.
        if (msg.size < 32 + 16) throw NoiseException("noise: mensaje 2 demasiado corto")
        val re = msg.copyOfRange(0, 32); this.re = re
        ss.mixHash(re)                                // e
        // e is set by writeMessage1, which `expect(true, 1)` guarantees has run.
        ss.mixKey(dh(e!!, re))                        // ee
        ss.mixKey(dh(s, re))                          // se
        val payload = ss.decryptAndHash(msg.copyOfRange(32, msg.size))
        step = 2
        val (tSend, tRecv) = ss.split()
        return payload to Transport(tSend, tRecv, ss.h, rs!!)
    }

    // Noise caps every message (including handshake frames) at 65535 bytes.
    private fun limit(msg: ByteArray): ByteArray {
        if (msg.size > MAX_MESSAGE) throw NoiseException("noise: mensaje demasiado largo")
        return msg
    }
}
