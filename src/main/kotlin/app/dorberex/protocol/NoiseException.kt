package app.dorberex.protocol

/** Noise protocol failure. */
class NoiseException(message: String) : Exception(message)
