package app.dorberex.protocol

/** Resultado del intento de envío de un reporte: el caso que la UI debe mostrar. */
sealed interface EnvioResultado {
    /** Entregado. */
    data class Enviado(val creado: ReporteCreado) : EnvioResultado

    /** El servidor lo rechazó. */
    data class Rechazado(val mensaje: String) : EnvioResultado

    /** No se entregó todavía: queda pendiente. */
    data object Pendiente : EnvioResultado

    /** No había nada que enviar. */
    data object Vacio : EnvioResultado
}
