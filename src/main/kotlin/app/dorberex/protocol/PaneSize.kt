package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pane tamaño: cols/rows del PTY + si la sesión es "own".
 */
data class PaneSize(
    val cols: Int,
    val rows: Int,
    val own: Boolean,
) {
    /**
     * Secuencia xterm de resize (CSI 8 ; rows ; cols t) para este tamaño.
     */
    val resizeSequence: String get() = "\u001B[8;${rows};${cols}t"

    companion object {
        /** Parsea un objeto `paneSize`. `own` default true cuando falta
         *  el campo. Devuelve null si cols/rows faltan o caen fuera de
         *  [1,1000]. */
        fun parse(data: JsonElement?): PaneSize? {
            val obj = data as? JsonObject ?: return null
            val cols = obj["cols"]?.jsonPrimitive?.intOrNull ?: return null
            val rows = obj["rows"]?.jsonPrimitive?.intOrNull ?: return null
            // Bounds are checked before construction, so a 0×46 or 1001×46 size yields null and
            // resizeSequence never carries it.
            if (cols !in 1..1000 || rows !in 1..1000) return null
            // A missing, null or non-boolean `own` counts as true; only an explicit false clears
            // it.
            val own = obj["own"]?.jsonPrimitive?.booleanOrNull ?: true
            return PaneSize(cols = cols, rows = rows, own = own)
        }

        /** Formato de la nota "● 180×46 (otra pantalla)". */
        fun note(cols: Int, rows: Int): String = "● ${cols}×${rows} (otra pantalla)"
    }
}
