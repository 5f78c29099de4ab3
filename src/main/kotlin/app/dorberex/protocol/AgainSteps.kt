package app.dorberex.protocol

/**
 * Las acciones concretas que el llamador cablea al protocolo del backend+runner,
 * recibidas como lambdas suspendidas.
 */
class AgainSteps(
    /** ¿está bloqueado? */
    val locked: suspend () -> Boolean,
    /** Desbloquea. Puede tirar. */
    val unlock: suspend () -> Unit,
    /** Pide el permiso ([EncargoGrant]) para el cwd origen. */
    val grant: suspend () -> EncargoGrant,
    /** ¿el cwd ACTUAL sigue libre? */
    val stillFree: suspend () -> Boolean,
    /** ¿el CWD ORIGEN sigue libre? */
    val originFree: suspend () -> Boolean,
    /** Envía el pedido de arranque. Puede tirar. */
    val send: suspend (conversationId: String?) -> Unit,
)
