package app.dorberex.protocol

/** La copia del repo asociada a un grant: su carpeta, si se creó para él y si ya se borró. */
class GrantCopia(val carpeta: String, val nueva: Boolean, val borrada: Boolean)
