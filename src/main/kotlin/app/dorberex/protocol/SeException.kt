package app.dorberex.protocol

/** Por qué falló el enclave. */
class SeException(message: String, val canceled: Boolean = false, val invalidKey: Boolean = false) : Exception(message)
