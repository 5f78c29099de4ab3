package app.dorberex.protocol

/** Clave pública de recuperación ([recoverySeed] → semilla → **ed25519** pública), en base64url. */
fun Team.recoveryPublic(org: String, code: String): String =
    b64u(Ed25519Jvm.publicOf(recoverySeed(org, code)))
