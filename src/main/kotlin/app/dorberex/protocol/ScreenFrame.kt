/*
 * Carries one frame as a sequence number, string data and two integers.
 */
package app.dorberex.protocol

data class ScreenFrame(val seq: Int, val data: String, val w: Int, val h: Int)
