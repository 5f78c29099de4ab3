package app.dorberex.protocol

/** Un hijo —subagente— que una sesión tiene en curso, tal como llega en el campo `hijos` de la sesión.
 *  [id] llega recortado a 64 caracteres; [type] es el tipo del subagente ("Explore"…), también
 *  recortado a 64, o null si no viene. */
data class Hijo(
    val id: String,
    val type: String?,
    val state: String,
    val sinceMs: Long?,
    /** Último evento observado de este hijo. Para los que no están `done` la vigencia se mide desde acá
     *  (o desde [sinceMs] si falta). */
    val atMs: Long? = null,
)
