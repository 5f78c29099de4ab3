package app.dorberex.protocol

import java.net.URI
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Las reglas y los textos de los encargos que comparten el pedido rápido, las
 * tarjetas, el desde cero, las cadenas y los avisos de repartos.
 */
object Encargo {
    /** Una copia del repo que ya está en el servidor: carpeta, rama y cuántos commits atrás. */
    data class Copia(val carpeta: String, val rama: String?, val atras: Int?)

    /**
     * Cómo se relaciona una sesión con la de origen: "misma-carpeta", "otra-copia"
     * (otra carpeta del mismo repo, en el mismo commit), "atrasado" (otra copia en
     * otro commit) o null (otro proyecto).
     */
    data class Relation(val tipo: String?)

    /** Lo que [quickTarget] deja para elegir, en orden. */
    internal class QuickTarget(val candidatos: List<QuickCand<JsonObject>>)

    /** Agentes que no reciben pedidos: no tienen hooks ni terminal donde escribirles. */
    val NO_TARGET: Collection<String> = setOf("antigravity")

    /** Los tipos de reparto que la hoja ofrece como plantilla. */
    val REPARTIR_PLANTILLAS: Collection<String> = listOf("revisar", "opinar", "probar", "investigar")

    // Tope de preferencias en el hub y lugar total de un pedido.
    private const val PREFS_MAX = 1000
    /**
     * Prefs, skill lines and the pedido share these 8000 characters. Example: 1000 characters of
     * prefs and 3 skills leave 8000 − 1000 − 300 = 6700.
     */
    private const val PEDIDO_MAX = 8000
    // Lo que ocupa en el pedido la línea de cada skill (la ruta con el hash).
    private const val SKILL_LINEA = 100

    // === Texto y limpieza ===

    /** Nombre corto del agente ("Claude", "Codex"…); null es claude. */
    fun agentShort(agent: String?): String =
        Quotas.AGENT[agent ?: "claude"] ?: agent!!.replaceFirstChar { it.uppercase() }

    fun agentName(agent: String?): String? = resAgentName(agent)

    /** Una línea, con los espacios juntados y cortada a [max] con "…"; "" para null. */
    fun clean(s: String?, max: Int): String {
        val t = Manage.cleanName(s) ?: return ""
        // It takes max − 1 characters so the "…" still fits: with max 5, "abcdefg" gives "abcd…".
        // trimEnd keeps a space out of the spot before the ellipsis. max must be at least 1, or
        // take gets a negative count and throws.
        return if (t.length <= max) t else t.take(max - 1).trimEnd() + "…"
    }

    private val TEXTOS = mapOf(
        "sinHooks" to "sin hooks: no le llegan los pedidos",
        "libre" to "libre",
        "origenOcupado" to "{origen} está ocupado: probá cuando termine",
        "trabajando" to "{destino} se puso a trabajar: no se mandó nada. Probá cuando termine.",
        "recibiendo" to "Recibe encargos hasta las {hasta}: lo prendió un pedido.",
        "noAviso" to "{destino} no tomó el pedido: puede que no le haya llegado el aviso.",
        "agotado" to "{origen} ya usó los {max} pedidos · hasta las {hasta}",
        "chip" to "{used}/{max} pedidos · hasta las {hasta}",
        "cortarPregunta" to "¿Cortar el permiso? {origen} no va a poder pedirle nada más a {destino}.",
    )

    /**
     * A placeholder is a word made of letters, digits or underscore inside braces, like {origen}.
     */
    private val VAR = Regex("""\{(\w+)\}""")

    /** El texto [key] con sus [vars]; origen y destino van por su nombre corto. null si no existe. */
    fun texto(key: String, vars: Map<String, Any?> = emptyMap()): String? {
        val t = TEXTOS[key] ?: return null
        return VAR.replace(t) { m ->
            val k = m.groupValues[1]
            val v = vars[k]
            // A placeholder missing from vars comes out as "null". A null origen or destino is
            // read as the "claude" agent.
            if (k == "origen" || k == "destino") agentShort(v as String?) else v.toString()
        }
    }

    fun relationText(r: Relation): String = when (r.tipo) {
        "misma-carpeta" -> "misma carpeta"
        "otra-copia" -> "otra copia del repo"
        "atrasado" -> "otra copia, atrasada"
        else -> "otra carpeta"
    }

    /**
     * An unknown state shows its raw key.
     */
    fun stateText(state: String): String = EncargoCadenas.ESTADOS[state]?.first ?: state

    /**
     * The title is cleaned and capped at 60. Nothing left gives null, not "".
     */
    fun loteTitulo(t: String?): String? = clean(t, 60).ifEmpty { null }

    /**
     * "chip" is always in TEXTOS, so the lookup never gives null here.
     */
    fun chip(used: Int, max: Int, hasta: String): String =
        texto("chip", mapOf("used" to used, "max" to max, "hasta" to hasta))!!

    /** Quién manda el encargo, como se ve en el destino. */
    fun badge(agent: String?, label: String?, server: String?, personName: String?): String =
        "de " + EncargoApp.sessionName(agent, label, server) +
            (personName?.let { " · en nombre de ${clean(it, 40)}" } ?: "")

    /** "git@github.com:org/repo.git" → "org/repo"; null sin remoto. */
    fun remotoCorto(remoto: String?): String? {
        // Trailing "/" comes off before ".git", so "…/repo.git/" also loses its suffix. A blank
        // remote gives null.
        val r = remoto?.trim()?.removeSuffix("/")?.removeSuffix(".git")?.takeIf { it.isNotEmpty() } ?: return null
        return r.split('/', ':').filter { it.isNotEmpty() }.takeLast(2).joinToString("/")
    }

    /** El pedido que se propone, según dónde está la sesión que revisa. */
    fun quickAsk(tipo: String?, branch: String?, commit: String?): String {
        // The commit is cut to 7 characters. When neither branch nor commit is known, the
        // parenthesis is left out entirely.
        val where = listOfNotNull(
            branch?.let { "rama ${clean(it, 60)}" },
            commit?.let { "commit ${it.take(7)}" },
        ).joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
        // Only another copy or a copy that is behind gets a lead-in sentence. Same folder and
        // unknown relations go straight to the request.
        val antes = when (tipo) {
            "otra-copia" -> "Estás en otra copia del repo. "
            "atrasado" -> "Tu copia está atrasada: primero traé los cambios con git fetch$where. "
            else -> ""
        }
        return antes + "Revisá el último cambio$where: leé el diff, corré los tests y contame qué " +
            "encontraste, sin cambiar nada."
    }

    fun inicioLabel(name: String?, project: String?): String =
        clean(name, 40).ifEmpty { clean(AgentStart.folderName(project), 40) }.ifEmpty { "sesión" }

    // === Textos de arranque ===

    /**
     * El texto que recibe el agente de origen para mandarle [pedido] a [dest] con
     * `dorberex encargar`: (texto, null), o (null, error) si el pedido está vacío
     * o tiene [delimiter].
     */
    fun kickoff(
        dest: String,
        agent: String?,
        label: String?,
        server: String?,
        pedido: String,
        hasta: String,
        max: Int,
        delimiter: String,
        origen: String?,
    ): Pair<String?, String?> {
        val p = pedido.trim()
        // The pedido is checked after trimming, so whitespace alone counts as empty.
        if (p.isEmpty()) return null to "falta el pedido"
        // The pedido goes inside a heredoc closed by delimiter. If it appeared in the body it
        // could end the heredoc early, so any occurrence is refused.
        if (delimiter in p) return null to "el pedido no puede tener $delimiter"
        val d = agentShort(agent)
        // When the target runs the same agent as the origin, "otro" tells them apart in the text.
        val quien = (if (d == agentShort(origen)) "otro $d" else d) + " · " +
            clean(label, 40).ifEmpty { "sesión" } + (server?.let { " en ${clean(it, 32)}" } ?: "")
        // The quoted delimiter ('…') keeps the shell from expanding $ or backticks inside the
        // pedido.
        return "Pedile a $quien que revise lo que hiciste. Tenés permiso para encargarle " +
            "(permiso hasta las $hasta, $max pedidos como mucho). Corré:\n" +
            "dorberex encargar $dest <<'$delimiter'\n$p\n$delimiter\n" +
            "Cuando conteste, contame qué encontró y preguntame antes de cambiar nada." to null
    }

    /** [kickoff] con la hora de vencimiento [expMs] en la hora local ([offsetMin]). */
    fun inicioKickoff(
        expMs: Long,
        max: Int,
        dest: String,
        agent: String?,
        label: String,
        origen: String?,
        pedido: String,
        delimiter: String,
        offsetMin: Int,
    ): Pair<String?, String?> =
        kickoff(dest, agent, label, null, pedido, EncargoApp.hhmm(expMs, offsetMin * 60_000L), max, delimiter, origen)

    /**
     * El primer pedido de una sesión abierta desde cero en [carpeta]: de dónde sale,
     * qué copia tiene, preferencias, skills (por su ruta con [grantHash]) y el pedido.
     */
    fun desdeCeroKickoff(
        origenHost: String?,
        origenLabel: String,
        persona: String?,
        prefs: String?,
        origenSkills: List<String>,
        grantHash: String,
        pedido: String,
        remoto: String,
        rama: String?,
        commit: String?,
        nueva: Boolean,
        carpeta: String,
        dirty: Boolean,
        unpushed: Boolean,
        max: Int,
        lang: String,
    ): Pair<String?, String?> {
        val p = pedido.trim()
        // There is no delimiter check here, since this text is not wrapped in a heredoc.
        if (p.isEmpty()) return null to "falta el pedido"
        // With no origin host, the sender is shown as the app itself.
        val de = origenHost?.let { "${agentShort(it)} · ${clean(origenLabel, 40).ifEmpty { "sesión" }}" }
            ?: "la app"
        val where = listOfNotNull(rama?.let { "rama ${clean(it, 60)}" }, commit?.let { "commit ${it.take(7)}" })
        val partes = mutableListOf(
            "Sos una sesión nueva para un encargo de $de" +
                (persona?.let { ", en nombre de ${clean(it, 40)}" } ?: "") + ".",
            (if (nueva) "Se clonó ${remotoCorto(remoto) ?: remoto} en $carpeta"
            else "$carpeta es una copia de ${remotoCorto(remoto) ?: remoto}") +
                (if (where.isEmpty()) "" else " (${where.joinToString(", ")})") + ".",
        )
        // The new copy comes from the remote, so local or unpushed work on the origin is not in
        // it.
        if (dirty || unpushed) partes += "El origen tiene cambios sin subir: acá no están."
        prefs?.let { partes += "Preferencias de quien encarga:\n$it" }
        if (origenSkills.isNotEmpty()) {
            partes += "Antes de empezar, leé estas skills:\n" +
                origenSkills.joinToString("\n") { "- ${skillRuta(grantHash, it)}" }
        }
        partes += "Este permiso trae hasta ${plural(max, "pedido", "pedidos")}; este es el primero."
        // The language line is added only for languages other than "es".
        if (lang != "es") partes += "Contestá en este idioma: $lang."
        // The pedido always goes last. Sections are joined with blank lines.
        partes += "Pedido:\n$p"
        return partes.joinToString("\n\n") to null
    }

    /** ¿Es [text] un texto de arranque (tiene la línea del permiso)? */
    fun kickoffSent(text: String?): Boolean = text != null && EncargoQuick.KICK_HOUR.containsMatchIn(text)

    /** La nota para el agente, limpia como [prefs]. */
    fun nota(nota: String?): String? = prefs(nota)

    /**
     * Word boundaries keep longer words from matching. Any run of whitespace may separate the two
     * words.
     */
    private val ENCARGAR = Regex("""\bdorberex\s+encargar\b""")

    /** ¿El permiso que pide el origen es para correr `dorberex encargar`? */
    fun pideEncargar(prompt: String?, cmd: List<String>?): Boolean =
        ENCARGAR.containsMatchIn(cmd?.joinToString(" ") ?: "") || ENCARGAR.containsMatchIn(prompt ?: "")

    // === Pedido rápido ===

    /**
     * Las sesiones que pueden revisar lo que hizo [origin], en orden: las del
     * servidor del origen, las de tmux y las más recientes primero. Sin [todas],
     * solo las del mismo proyecto (misma carpeta u otra copia del repo).
     */
    internal fun quickTarget(
        sessions: List<JsonObject>,
        origin: JsonObject,
        todas: Boolean,
        block: (JsonObject) -> String?,
    ): QuickTarget {
        // An origin without agentId compares as "".
        val originAgentId = s(origin, "agentId").orEmpty()
        val orden = TargetLuegoMasReciente(
            TargetLuegoTmuxPrimero(TargetMismoAgentePrimero(originAgentId)),
        )
        // A session is the origin only when both agentId and sessionId match; a same-named session
        // on another server stays. A missing agent counts as "claude". The relation is worked out
        // once per session and carried with it through the sort.
        return QuickTarget(
            sessions
                .filter { s(it, "agentId") != originAgentId || s(it, "sessionId") != s(origin, "sessionId") }
                .filter { (s(it, "agent") ?: "claude") !in NO_TARGET }
                .map { it to relacion(origin, it) }
                .filter { todas || it.second.tipo != null }
                .sortedWith(compareBy(orden) { it.first })
                .map { (o, r) ->
                    val live = (o["live"] as? JsonObject)?.let { s(it, "state") }
                    // A candidate counts as live only with a live state, active and not orphan. It
                    // is waiting only when that state is "waiting". A reason from block takes
                    // precedence over "bypass".
                    QuickCand(
                        o, r, live != null && o.bool("active") && !o.bool("orphan"), live == "waiting",
                        block(o) ?: if (s(o, "access") == "bypass") "bypass" else null,
                    )
                },
        )
    }

    private fun relacion(origin: JsonObject, o: JsonObject): Relation {
        // Trailing slashes are ignored, so "/a/b/" and "/a/b" are the same folder. Same folder
        // also needs the same agentId, meaning the same server.
        val oc = s(origin, "cwd")?.trimEnd('/')
        if (oc != null && s(o, "agentId") == s(origin, "agentId") && oc == s(o, "cwd")?.trimEnd('/')) return Relation("misma-carpeta")
        val og = origin["git"] as? JsonObject
        val dg = o["git"] as? JsonObject
        val url = og?.let { s(it, "url") }
        // Another copy needs a git url on the origin equal to the target's. A target without git
        // info, or an origin without a url, is another project.
        if (url == null || dg == null || url != s(dg, "url")) return Relation(null)
        // Commits are compared as read. Two missing commits are equal, so that case reads as
        // "otra-copia".
        return Relation(if (s(og, "commit") == s(dg, "commit")) "otra-copia" else "atrasado")
    }

    // === Lo que anuncia cada servidor ===

    private fun num(o: JsonObject, k: String): Long? =
        (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.longOrNull

    /** Todos los servidores anuncian tope de preferencias. */
    fun prefsReady(anuncios: List<JsonObject>): Boolean =
        anuncios.isNotEmpty() && anuncios.all { (num(it, "prefsMax") ?: 0) > 0 }

    /** Todos los servidores anuncian una versión de skills. */
    fun skillsReady(anuncios: List<JsonObject>): Boolean =
        anuncios.isNotEmpty() && anuncios.all { (num(it, "skills") ?: 0) > 0 }

    /**
     * These flags must be exactly 1. Other numbers, strings or absence read as not ready.
     */
    fun crossReady(o: JsonObject): Boolean = num(o, "crossServer") == 1L
    fun notaReady(o: JsonObject): Boolean = (num(o, "notaMax") ?: 0) > 0
    fun quickReady(o: JsonObject): Boolean = num(o, "quick") == 1L
    fun inicioReady(o: JsonObject): Boolean = num(o, "inicio") == 1L
    fun desdeCeroReady(o: JsonObject): Boolean = num(o, "desdeCero") == 1L
    fun repartirReady(o: JsonObject): Boolean = num(o, "repartir") == 1L

    // === Preferencias, skills y permisos ===

    /** Las preferencias como las guarda el hub: sin espacios de más, hasta 1000 caracteres; null si no queda nada. */
    fun prefs(texto: String?): String? = texto?.trim()?.take(PREFS_MAX)?.ifEmpty { null }

    /** Lo que le queda al pedido después de las preferencias y las skills. */
    fun pedidoMax(prefs: String?, skills: List<String>): Int =
        (PEDIDO_MAX - (prefs?.length ?: 0) - skills.size * SKILL_LINEA).coerceAtLeast(0)

    /** Dónde lee el destino una skill que viaja con el permiso [grantHash]. */
    fun skillRuta(grantHash: String, name: String): String =
        "~/.dorberex/encargos/$grantHash/skills/$name/SKILL.md"

    /**
     * 1 to 64 characters, starting with a letter or digit. With no '/' or '.', the name can never
     * add path segments to [skillRuta].
     */
    private val SKILL_NAME = Regex("^[a-z0-9][a-z0-9-]{0,63}$")

    /** Un nombre de skill que puede ir en una ruta: minúsculas, dígitos y guiones. */
    fun skillNameOk(name: String): Boolean = SKILL_NAME.matches(name)

    /** La regla de [EncargoApp.has] sobre el campo `encargos` crudo, como [Launch.allowed] lee `launch`. */
    fun receives(role: String, encargos: JsonElement?, servers: List<String>, agentId: String): Boolean =
        Launch.allowed(role, encargos, servers, agentId)

    // === Estado y lectura ===

    /** Enviado, trabajando, sin tomar o esperando permiso. */
    fun active(state: String?): Boolean =
        state?.let { EncargoCadenas.ESTADOS[it] }?.second.let { it == "activo" || it == "permiso" }

    /**
     * The match is case-insensitive. "resource.?exhausted" also matches "resource_exhausted" and
     * "resourceexhausted".
     */
    private val SIN_CUOTA = Regex(
        "usage limit|hit your (usage )?limit|limit reached|quota exceeded|resource.?exhausted|sin cuota",
        RegexOption.IGNORE_CASE,
    )

    /** ¿La respuesta dice que el destino se quedó sin cuota? */
    fun sinCuota(answer: String?): Boolean = answer != null && SIN_CUOTA.containsMatchIn(answer)

    /**
     * A missing field or one of the wrong kind reads as null.
     */
    fun s(o: JsonObject, k: String): String? = o.text(k)

    /** De `https://host/s/<sessionId>?lote=<id>` a su [AvisoRuta]; null si no tiene esa forma. */
    fun avisoRuta(url: String?): AvisoRuta? {
        val u = try {
            // Any parse failure, as well as a null url, gives null.
            URI(url ?: return null)
        } catch (e: Exception) {
            return null
        }
        // rawAuthority keeps any port, so "h:8080" stays whole as the host.
        val host = u.rawAuthority?.takeIf { it.isNotEmpty() } ?: return null
        val partes = (u.path ?: "").split('/').filter { it.isNotEmpty() }
        // Only a path of exactly two segments, the first "s", is accepted: "/s/abc" yes,
        // "/s/abc/x" no.
        if (partes.size != 2 || partes[0] != "s") return null
        val lote = u.query?.split('&')?.firstOrNull { it.startsWith("lote=") }
            ?.removePrefix("lote=")?.takeIf { it.isNotEmpty() }
        return AvisoRuta(host, partes[1], lote)
    }
}
