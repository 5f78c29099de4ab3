/*
 * Pairs a title string with a text string as one immutable value.
 */
package app.dorberex.protocol

data class SetupCopy(val title: String, val text: String)
