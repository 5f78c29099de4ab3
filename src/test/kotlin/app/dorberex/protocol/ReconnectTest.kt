/*
 * Checks the pure helpers in Reconnect: backoff delays for normal, fast and terminal retries,
 * which stop messages count as a lost terminal, and how a failed reattach is sorted into Locked,
 * Fatal, Gone or Retry. Every call takes plain values and a fixed random, so no connection or
 * clock is involved.
 */
package app.dorberex.protocol

import app.dorberex.protocol.Reconnect.Reattach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReconnectTest {
    @Test fun delays() {
        // With random = 0.5 the delay doubles from 1 s per attempt and stops at 30 s, so attempt
        // 40 gives the same cap as attempt 5.
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000),
            listOf(0, 1, 2, 3, 4, 5, 40).map { Reconnect.delayFor(it, random = 0.5) })
        // A negative attempt is expected to give the first delay, 1 s.
        assertEquals(1_000L, Reconnect.delayFor(-3, random = 0.5))
        // At the cap the random spreads the delay from 24 s to 36 s, which is 30 s minus and plus
        // 20%.
        assertEquals(24_000L, Reconnect.delayFor(9, random = 0.0))
        assertEquals(36_000L, Reconnect.delayFor(9, random = 1.0))
        // Fast retries ignore the attempt number and stay between 1 s and 1.7 s.
        assertEquals(1_000L, Reconnect.delayFor(7, fast = true, random = 0.0))
        assertEquals(1_700L, Reconnect.delayFor(7, fast = true, random = 1.0))
        // Terminal retries start at 300 ms, then go 1 s, 2 s, 4 s and stop at 8 s.
        assertEquals(listOf(300L, 1_000, 2_000, 4_000, 8_000, 8_000), listOf(0, 1, 2, 3, 4, 9).map(Reconnect::termRetryDelay))
        assertTrue(Reconnect.termLost("servidor detenido: actualización"))
        // Any words before the stop text make it false, and null is false.
        assertFalse(Reconnect.termLost("el servidor detenido"))
        assertFalse(Reconnect.termLost(null))
    }

    @Test fun reattachCodes() {
        // The RpcException code wins over the message: needs-uv gives Locked even though the text
        // reads like a missing session.
        assertEquals(Reattach.Locked, Reconnect.reattach(RpcException("sesión no encontrada", "needs-uv")))
        assertEquals(Reattach.Locked, Reconnect.reattach(null, "needs-registration"))
        assertEquals(Reattach.Fatal, Reconnect.reattach(RpcException("fuera de tmux", "forbidden")))
        // An unknown code falls back to the message, which reads as Gone here.
        assertEquals(Reattach.Gone, Reconnect.reattach(RpcException("la sesión ya se cerró", "otro")))
        assertEquals(Reattach.Gone, Reconnect.reattach(IllegalStateException("sesión no encontrada: s1")))
        assertEquals(Reattach.Fatal, Reconnect.reattach("no autorizado", null))
        assertEquals(Reattach.Retry, Reconnect.reattach(RuntimeException("timeout")))
        // Unrecognised messages, and a missing message, are retried.
        assertEquals(Reattach.Retry, Reconnect.reattach(RuntimeException()))
    }
}
