package app.dorberex.protocol

/** Un paso de la historia del agente: id, titular en español/inglés y resumen corto en
 *  español/inglés. */
data class StoryStep(val n: String, val es: String, val en: String, val shortEs: String, val shortEn: String)
