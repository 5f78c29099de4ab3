package app.dorberex.protocol

/** Referencia a [seNowMs], el reloj del flujo. */
internal object SeClock : () -> Long {
    /**
     * Each call reads seNowMs() afresh; nothing is cached.
     */
    override fun invoke(): Long = seNowMs()
}
