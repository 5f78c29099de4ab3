package app.dorberex.protocol

/**
 * Las dependencias que Quick Steps necesita, cada una como callback suspendido.
 * `turnOn` e `iniciar` son opcionales; `iniciar` vale `null` por defecto.
 */
class QuickSteps(
    val locked: suspend () -> Boolean,
    val unlock: suspend () -> Unit,
    val turnOn: (suspend () -> Unit)?,
    val stillFree: suspend () -> Boolean,
    val originFree: suspend () -> Boolean,
    val grant: suspend ((suspend () -> Unit)?) -> EncargoGrant,
    val send: suspend (String) -> Unit,
    val iniciar: (suspend () -> InicioResult)? = null,
)
