package app.dorberex.protocol

import kotlin.time.Clock

/** Wall-clock epoch milliseconds. */
fun seNowMs(): Long = Clock.System.now().toEpochMilliseconds()
