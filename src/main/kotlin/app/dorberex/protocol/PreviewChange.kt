package app.dorberex.protocol

/** Un `previews` change: la sesión `sessionId` con sus `ports`. */
data class PreviewChange(val sessionId: String, val ports: List<PreviewPort>)
