/*
 * Holds one entry as a timestamp string, a Kind and its text.
 */
package app.dorberex.protocol

data class HiloItem(val at: String, val kind: Kind, val texto: String) {
  enum class Kind { Vos, Dorberex, Estado }
}
