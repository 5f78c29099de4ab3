package app.dorberex.protocol

/** Estado de la puerta del repartido al vuelo. */
enum class QuickGate { Ok, Recibir, Off, Denied, Loading, Unsupported }
