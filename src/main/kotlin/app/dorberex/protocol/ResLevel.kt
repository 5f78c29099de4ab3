package app.dorberex.protocol

/** Resource alert severity. */
enum class ResLevel { Ok, Warn, Critical }
