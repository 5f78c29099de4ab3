package app.dorberex.protocol

import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Constantes y reglas de decisión de la reconexión de la sesión.
 */
object Reconnect {
    /** Reintento rápido: 1–1,7 s. `delayFor(.., fast = true)` elige este rango. */
    const val FAST_MS = 1_000L
    const val FAST_JITTER_MS = 700L

    /** Backoff exponencial por intentos: 1 s, 2 s, 4 s, 8 s, 16 s, tope 30 s. `delayFor(.., fast = false)`. */
    const val BASE_MS = 1_000L
    const val MAX_MS = 30_000L

    const val RESTART_CLOSE_MS = 2_000L

    const val GRACE_MS = 3_000L

    const val TERM_GIVE_UP_MS = 120_000L
    /**
     * Capping n − 1 means n = 1 gives 1 s and n ≥ 4 stays at 8 s. Negative n is treated like 1.
     */
    const val TERM_RETRY_MAX_MS = 8_000L

    const val PROBE_MS = 5_000L

    /** Textos de estado para la UI. */
    const val RECONNECTING = "◌ Reconectando…"
    const val GAVE_UP = "○ Sin conexión · Reintentar"
    const val ENDED = "○ La sesión terminó"
    const val TYPED_DROPPED = "Se está reconectando: lo que escribas ahora no se manda."

    /**
     * Delay antes del intento `attempt` (0-based). `fast` → **1–1,7 s**, sin backoff.
     * Si no, backoff exponencial con tope de 30 s y jitter ±20 %.
     * [random] inyectable ⇒ las pruebas pueden fijar el factor de jitter.
     */
    fun delayFor(attempt: Int, fast: Boolean = false, random: Double = Random.nextDouble()): Long {
        // With random in [0, 1) this gives 1000–1699 ms, e.g. 0.5 → 1350 ms.
        if (fast) return FAST_MS + (random * FAST_JITTER_MS).toLong()
        // Exponente acotado a 0..15 para que el desplazamiento no desborde.
        val base = min(MAX_MS, BASE_MS shl attempt.coerceIn(0, 15))
        // Jitter is applied after the cap, so late delays reach up to 36 s, e.g. attempt 3 →
        // 6.4–9.6 s.
        return (base * (0.8 + random * 0.4)).roundToLong()
    }

    /** Backoff por **tentativas** de reabrir un `term`. 300 ms el primer reintento,
     *  luego exponencial con tope [TERM_RETRY_MAX_MS]. */
    fun termRetryDelay(n: Int): Long =
        if (n == 0) 300L else min(TERM_RETRY_MAX_MS, BASE_MS shl (n - 1).coerceIn(0, 15))

    /** `true` si el motivo empieza por «servidor detenido». */
    fun termLost(reason: String?): Boolean = reason?.startsWith("servidor detenido") == true

    /** Resultado de clasificar un fallo de re-enganche ([reattach]). */
    enum class Reattach { Locked, Gone, Fatal, Retry }

    /**
     * Clasifica un error de re-enganche: primero por código estable y, si el
     * código no decide, por el texto del mensaje.
     */
    fun reattach(message: String?, code: String?): Reattach = when (code) {
        "needs-uv", "needs-registration" -> Reattach.Locked
        "forbidden" -> Reattach.Fatal
        else -> {
            // A null message falls through every check and ends as Retry.
            val m = message.orEmpty()
            when {
                // Gone is checked before «no autorizado», so a message matching both is Gone. A
                // code of "forbidden" already returned Fatal whatever the text.
                Regex("sesión no encontrada|no está corriendo|ya no existe|ya se cerró|no encuentro ese agente|fuera de tmux").containsMatchIn(m) -> Reattach.Gone
                m.contains("no autorizado") -> Reattach.Fatal
                else -> Reattach.Retry
            }
        }
    }

    /** El texto es el `Throwable.message` y el código viaja en [RpcException]. */
    fun reattach(e: Throwable): Reattach = reattach(e.message, (e as? RpcException)?.code)
}
