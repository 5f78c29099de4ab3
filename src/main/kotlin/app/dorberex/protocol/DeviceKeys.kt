package app.dorberex.protocol

/** Las claves del dispositivo: Ed25519 (semilla y pública) para firmar, X25519 para Noise. */
class DeviceKeys(val signSeed: ByteArray, val signPublic: ByteArray, val noise: KeyPair)
