package app.dorberex.protocol

/** Servidor por defecto del hub. */
object Hub {
    const val URL = "https://hub.example"
    /** Única URL a la que el cliente se conecta; vale `URL` mientras no se le fije otra. */
    var allowed: String = URL

    /** Quita las barras finales de la URL base del hub y exige que coincida con `allowed`. */
    fun check(url: String): String {
        // Only trailing slashes are removed, so "base/" and "base//" both pass. The returned value
        // never ends in a slash.
        val base = url.trimEnd('/')
        require(base == allowed) { "Dorberex solo se conecta a $URL" }
        return base
    }
}
