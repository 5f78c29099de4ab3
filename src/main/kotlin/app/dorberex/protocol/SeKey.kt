package app.dorberex.protocol

/** Una llave del enclave: la pública y el sobre opaco con el que se firma. */
class SeKey(val publicKey: String, val blob: String) {
    /**
     * Shows only the first 12 public-key characters and never the blob.
     */
    override fun toString(): String = "SeKey(${publicKey.take(12)}…)"
}
