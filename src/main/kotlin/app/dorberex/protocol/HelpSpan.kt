/*
 * A run of help text tagged as plain, bold or code.
 */
package app.dorberex.protocol

data class HelpSpan(val text: String, val kind: Kind = Kind.Text) {
    enum class Kind { Text, Bold, Code }
}
