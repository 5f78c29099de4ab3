package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Roles, políticas, secciones, y las funciones PURAS que transforman el
 * roster firmado. Cada transformación toca SOLO su campo (las claves que no
 * conoce sobreviven).
 */
object Team {
    /**
     * roleName shows these labels; a role not listed here is shown raw.
     */
    val ROLES: Map<String, String> =
        mapOf("owner" to "Dueño", "admin" to "Admin", "member" to "Miembro", "reader" to "Lector")
    val ROLE_HINT: Map<String, String> = mapOf(
        "reader" to "Lector: solo mira.",
        "member" to "Miembro: usa sus sesiones y las que le compartan.",
        "admin" to "Admin: todo, y administra el equipo.",
    )
    // Topes por servidor que se recortan junto con la lista de servidores de la persona.
    private val PER_SERVER = setOf("launch", "encargos")

    data class Section(val key: String, val title: String)

    val PEOPLE = Section("people", "Personas")
    val DEVICES = Section("devices", "Dispositivos")
    val INVITES = Section("invites", "Invitaciones")
    val SERVERS = Section("servers", "Servidores")
    val RULES = Section("rules", "Reglas para compartir")
    val ACTIVITY = Section("activity", "Actividad")
    val ORG = Section("org", "Organización")

    private const val CODE_ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Texto legible de cada evento del registro de actividad. */
    val EVENTS: Map<String, String> = mapOf(
        "term.open" to "abrió la terminal de una sesión",
        "shell.open" to "abrió una shell",
        "shell.attach" to "retomó una shell",
        "shell.kill" to "terminó una shell",
        "action" to "mandó una acción",
        "resume" to "retomó una sesión",
        "restart" to "reinició el agente de una sesión",
        "fs.put.begin" to "subió un archivo",
        "fs.get" to "bajó un archivo",
        "fs.list" to "miró archivos",
        "auth.approve" to "aprobó otro dispositivo",
        "auth.delegate" to "pidió aprobación",
        "auth.assert" to "confirmó con biometría",
        "auth.register" to "registró la biometría",
        "auth.google" to "entró con Google",
        "pair" to "emparejó un dispositivo",
        "join" to "entró por la lista",
        "revoke" to "quedó afuera",
        "org.apply" to "aplicó la lista",
        "org.adopt" to "pasó el servidor a la organización",
        "launch.revoked" to "perdió el permiso de abrir shells (se cortaron sus shells)",
        "launch.killed" to "se terminaron sus shells (perdió el permiso de abrir shells)",
        "encargo.grant" to "permitió encargos",
        "encargo.send" to "mandó un encargo (declarado)",
        "encargo.denied" to "intentó un encargo sin permiso",
        "encargo.revoked" to "se revocó un permiso de encargos",
        "encargo.done" to "terminó un encargo",
        "encargo.expired" to "venció un encargo",
        "encargo.ended" to "se cerró la sesión de un encargo",
        "encargo.config" to "cambió «Recibir encargos»",
        "encargo.proof" to "confirmación de encargos rechazada",
    )

    // Opciones de la política para compartir: clave → texto.
    val SHARE_OPTIONS: List<Pair<String, String>> = listOf(
        "owner" to "El dueño de cada sesión (y los admins)",
        "admin" to "Solo los admins",
    )
    /**
     * normalize ties these to NEW_OPTIONS: a "view" cap pulls "use" new sessions down to "view".
     */
    val MAX_OPTIONS: List<Pair<String, String>> = listOf(
        "use" to "Ver y usar (terminal, Permitir, Responder)",
        "view" to "Solo ver (mensajes y estado)",
    )
    val NEW_OPTIONS: List<Pair<String, String>> = listOf(
        "private" to "Son privadas de quien las abre",
        "view" to "Las ve todo el equipo del servidor",
        "use" to "Las usa todo el equipo del servidor",
    )

    /**
     * Null shows "—"; an unknown role shows its own text.
     */
    fun roleName(role: String?): String = ROLES[role] ?: (role ?: "—")

    /**
     * A role with no ROLE_RANK entry, null included, ranks 0.
     */
    fun rank(role: String?): Int = ROLE_RANK[role] ?: 0

    fun isAdmin(role: String?): Boolean = rank(role) >= rank("admin")

    /** Admin+ ve todas las secciones; el resto, solo las de consulta. */
    fun sections(role: String?): List<Section> = if (isAdmin(role)) {
        // Non-admins lose DEVICES, INVITES and ACTIVITY; both lists keep the same relative order.
        listOf(PEOPLE, DEVICES, INVITES, SERVERS, RULES, ACTIVITY, ORG)
    } else {
        listOf(PEOPLE, SERVERS, RULES, ORG)
    }

    // —— lectura del roster ——

    /** Las personas — forward-compat: faltar = vacío, no rompe. */
    fun people(list: JsonObject): List<TeamPerson> =
        (list["people"]?.jsonArray ?: emptyList()).map { e ->
            val p = e.jsonObject
            // Each of these three keys is either the string "*" (all servers) or an array of ids.
            // Any other shape reads as not-all with an empty list.
            val srv = p["servers"]
            val launch = p["launch"]
            val encargos = p["encargos"]
            TeamPerson(
                sub = p.str("sub") ?: "",
                email = p.str("email"),
                name = p.str("name"),
                role = p.str("role") ?: "reader",
                all = srv is JsonPrimitive && srv.contentOrNull == "*",
                servers = (srv as? JsonArray)?.mapNotNull { s -> s.jsonPrimitive.contentOrNull } ?: emptyList(),
                devices = (p["devices"]?.jsonArray ?: emptyList()).map { d ->
                    TeamDevice(id = d.jsonObject.str("id") ?: "", name = d.jsonObject.str("name") ?: "dispositivo")
                },
                launchAll = launch is JsonPrimitive && launch.contentOrNull == "*",
                launch = (launch as? JsonArray)?.mapNotNull { s -> s.jsonPrimitive.contentOrNull } ?: emptyList(),
                encargosAll = encargos is JsonPrimitive && encargos.contentOrNull == "*",
                encargos = (encargos as? JsonArray)?.mapNotNull { s -> s.jsonPrimitive.contentOrNull } ?: emptyList(),
            )
        }

    /**
     * A missing or non-object "policy" gives all defaults; otherwise each missing field falls back
     * to its own default.
     */
    fun policy(list: JsonObject): TeamPolicy {
        val p = list["policy"] as? JsonObject ?: return TeamPolicy()
        val d = TeamPolicy()
        return TeamPolicy(
            share = p.str("share") ?: d.share,
            maxLevel = p.str("maxLevel") ?: d.maxLevel,
            newSessions = p.str("newSessions") ?: d.newSessions,
        )
    }

    /**
     * A missing or non-integer version reads as 0.
     */
    fun version(list: JsonObject): Int = list["version"]?.jsonPrimitive?.intOrNull ?: 0

    fun hasRecovery(list: JsonObject): Boolean = list["recovery"] is JsonObject

    // —— permisos y etiquetas, puros ——

    /** Jerarquía estricta: nada sobre vos, nada igual salvo el dueño por el dueño. */
    fun canEdit(myRole: String?, mySub: String?, p: TeamPerson): Boolean =
        isAdmin(myRole) && p.role != "owner" && p.sub != mySub &&
            (myRole == "owner" || p.role != "admin")

    /**
     * "owner" is never offered; "admin" only when the owner assigns.
     */
    fun assignableRoles(myRole: String?): List<String> =
        listOf("reader", "member") + if (myRole == "owner") listOf("admin") else emptyList()

    /** Los roles de una INVITACIÓN nueva; admin solo si invita el dueño. */
    fun inviteRoles(myRole: String?): List<String> =
        listOf("member", "reader") + if (myRole == "owner") listOf("admin") else emptyList()

    /**
     * Los servidores de una persona, legibles.
     * Admin+ ve todo por regla: su línea de acceso no es una lista.
     */
    fun serversLabel(p: TeamPerson, names: Map<String, String>): String =
        if (p.all || isAdmin(p.role)) "todos los servidores"
        else if (p.servers.isEmpty()) "ningún servidor"
        else p.servers.joinToString(", ") { id -> names[id] ?: id.take(8) }

    /** ¿Se eligen servidores para este rol? El admin ya los ve todos. */
    fun picksServers(p: TeamPerson): Boolean = !isAdmin(p.role)

    /**
     * A blank query returns the same list. Otherwise this is a case-insensitive substring match on
     * name, email (when present) or displayed role name.
     */
    fun filter(people: List<TeamPerson>, q: String): List<TeamPerson> {
        val t = q.trim().lowercase()
        if (t.isEmpty()) return people
        return people.filter { p ->
            listOfNotNull(p.name, p.email, roleName(p.role)).any { it.lowercase().contains(t) }
        }
    }

    /** Quién/qué firmó el roster, legible para la mesa. */
    fun signerLabel(list: JsonObject): String {
        // "recovery" is checked before any device lookup. The first person owning that device id
        // wins, and an unknown id gives "—".
        val by = list.str("signedBy") ?: return "—"
        if (by == "recovery") return "el código de recuperación"
        for (p in people(list)) {
            val d = p.devices.firstOrNull { it.id == by }
            if (d != null) return "${p.label} (${d.name})"
        }
        return "—"
    }

    /**
     * If no person owns the device, this shows its first 8 characters.
     */
    fun who(list: JsonObject, deviceId: String?): String {
        if (deviceId == null) return "—"
        return people(list).firstOrNull { p -> p.devices.any { it.id == deviceId } }?.label
            ?: deviceId.take(8)
    }

    // —— transformaciones (estado → estado) ——

    private fun JsonObject.withPeople(f: (List<JsonObject>) -> List<JsonObject>): JsonObject =
        JsonObject(this + ("people" to JsonArray(f((this["people"]?.jsonArray ?: emptyList()).map { it.jsonObject }))))

    /**
     * Map plus: replaces k and keeps every other key.
     */
    private fun JsonObject.set(k: String, v: JsonElement): JsonObject = JsonObject(this + (k to v))

    // Aplica f solo a la persona con ese sub.
    private fun List<JsonObject>.edit(sub: String, f: (JsonObject) -> JsonObject): List<JsonObject> =
        map { if (it.str("sub") == sub) f(it) else it }

    /** Cambia el rol de una persona; sus topes por servidor se quitan. */
    fun setRole(sub: String, role: String): (JsonObject) -> JsonObject = { root ->
        root.withPeople { people ->
            people.edit(sub) { JsonObject(it.set("role", JsonPrimitive(role)) - PER_SERVER) }
        }
    }

    /** Toca solo la clave «encargos»: sin servidores, se quita. */
    fun setEncargos(sub: String, agentIds: List<String>): (JsonObject) -> JsonObject = { root ->
        root.withPeople { people ->
            people.map { p ->
                if (p.str("sub") == sub) {
                    // An empty list removes the key instead of storing []. Duplicates are dropped,
                    // keeping first-seen order.
                    if (agentIds.isEmpty()) JsonObject(p - "encargos")
                    else p.set("encargos", JsonArray(agentIds.distinct().map { JsonPrimitive(it) }))
                } else p
            }
        }
    }

    /** Toca solo la clave «launch» (abrir shells): sin servidores, se quita. */
    fun setLaunch(sub: String, agentIds: List<String>): (JsonObject) -> JsonObject = { root ->
        root.withPeople { people ->
            people.map { p ->
                if (p.str("sub") == sub) {
                    // Same rule as setEncargos: empty removes "launch", duplicates are dropped.
                    if (agentIds.isEmpty()) JsonObject(p - "launch")
                    else p.set("launch", JsonArray(agentIds.distinct().map { JsonPrimitive(it) }))
                } else p
            }
        }
    }

    /** El nombre de la organización, sin espacios alrededor. */
    fun rename(name: String): (JsonObject) -> JsonObject = { root ->
        root.set("name", JsonPrimitive(name.trim()))
    }

    /**
     * Con nuevas sesiones en «use» y tope «view», las nuevas sesiones bajan
     * a «view»: el tope nunca afloja.
     */
    fun normalize(p: TeamPolicy): TeamPolicy =
        if (p.newSessions == "use" && p.maxLevel == "view") p.copy(newSessions = "view") else p

    // Guarda la política ya normalizada.
    fun setPolicy(p: TeamPolicy): (JsonObject) -> JsonObject = { root ->
        val n = normalize(p)
        root.set("policy", JsonObject(mapOf(
            "share" to JsonPrimitive(n.share),
            "maxLevel" to JsonPrimitive(n.maxLevel),
            "newSessions" to JsonPrimitive(n.newSessions),
        )))
    }

    /**
     * Pasa la organización a [sub]: queda como owner, [mySub] baja a admin
     * y se quita el código de recuperación registrado.
     */
    fun transferTo(sub: String, mySub: String): (JsonObject) -> JsonObject = { root ->
        JsonObject(root.withPeople { people ->
            people.map { p ->
                when (p.str("sub")) {
                    // If sub equals mySub, this branch wins and the person ends as owner. Any
                    // other former owner is left as is.
                    sub -> p.set("role", JsonPrimitive("owner"))
                    // "recovery" is removed below, so a code registered before the transfer no
                    // longer counts.
                    mySub -> p.set("role", JsonPrimitive("admin"))
                    else -> p
                }
            }
        } - "recovery")
    }

    /**
     * Removes every entry with that sub; an unknown sub leaves the list unchanged.
     */
    fun removePerson(sub: String): (JsonObject) -> JsonObject = { root ->
        root.withPeople { people -> people.filter { p -> p.str("sub") != sub } }
    }

    /**
     * Los servidores de una persona; sus topes por servidor (launch,
     * encargos) se recortan a la lista nueva.
     */
    fun setServers(sub: String, servers: List<String>): (JsonObject) -> JsonObject = { root ->
        root.withPeople { people ->
            people.map { p ->
                if (p.str("sub") == sub) setServersScoped(servers, p) else p
            }
        }
    }

    // Un tope que queda vacío se quita; uno que no está, sigue sin estar.
    private fun setServersScoped(servers: List<String>, p: JsonObject): JsonObject {
        // Caps are filtered against the new list. With servers [a, b], launch [a, c] becomes [a]
        // and encargos [c] is removed.
        var next = p.set("servers", JsonArray(servers.distinct().map { JsonPrimitive(it) }))
        for (k in PER_SERVER) {
            // A cap that is "*" or absent is not an array, so it stays untouched.
            val arr = p[k] as? JsonArray ?: continue
            // Non-string entries in a cap are dropped along with ids no longer listed.
            val kept = arr.filter { (it as? JsonPrimitive)?.contentOrNull in servers }
            next = if (kept.isEmpty()) JsonObject(next - k) else next.set(k, JsonArray(kept))
        }
        return next
    }

    /** Agrega un servidor a la organización (reemplaza el que tenga el mismo agentId). */
    fun addServer(agentId: String, name: String): (JsonObject) -> JsonObject = { root ->
        val list = root["servers"]?.jsonArray ?: emptyList()
        val others = list.filter { s -> s.jsonObject.str("agentId") != agentId }
        root.set("servers", JsonArray(others + JsonObject(mapOf(
            "agentId" to JsonPrimitive(agentId),
            "name" to JsonPrimitive(name),
        ))))
    }

    /** Registra la clave pública del código de recuperación. */
    fun setRecovery(signPublic: String): (JsonObject) -> JsonObject = { root ->
        root.set("recovery", JsonObject(mapOf("signPublic" to JsonPrimitive(signPublic))))
    }

    // —— códigos ——

    /**
     * Código corto verificable: sha256("dorberex-device|"+id), los 4 bytes de
     * la cabeza en hex mayúscula, partidos 4·4.
     */
    fun deviceCode(id: String): String {
        // Each byte is masked to 0..255 and padded to two hex digits, so 4 bytes always give 8
        // characters.
        val h = Crypto.sha256("dorberex-device|$id".encodeToByteArray())
            .take(4).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            .uppercase()
        // 8 characters become two groups of 4, in the form XXXX-XXXX.
        return "${h.take(4)}-${h.drop(4)}"
    }

    // —— el código de recuperación ——

    /** Código de 25 símbolos base32 (sin 0/O/1/I), en grupos de 5. */
    fun newRecoveryCode(random: ByteArray = Crypto.randomBytes(25)): String {
        // and 0x1f keeps 5 bits (0..31). 256 is a multiple of 32, so every symbol is equally
        // likely. Input shorter than 25 bytes gives a shorter code.
        val s = random.take(25).map { CODE_ABC[it.toInt() and 0x1f] }.joinToString("")
        // 25 symbols make 5 groups, 29 characters with dashes.
        return s.chunked(5).joinToString("-")
    }

    /**
     * Dashes, spaces and case are ignored, so the same code typed differently yields the same
     * seed.
     */
    fun normalizeRecoveryCode(code: String): String =
        code.uppercase().filter { c -> c in 'A'..'Z' || c in '0'..'9' }

    /**
     * The org id is hashed in, so one code gives a different seed, and therefore a different key,
     * per organization.
     */
    fun recoverySeed(org: String, code: String): ByteArray =
        Crypto.sha256("dorberex-recovery|$org|${normalizeRecoveryCode(code)}".encodeToByteArray())

    // —— actividad ——

    /**
     * La actividad de varios servidores en una sola lista, lo más nuevo
     * primero; los denegados se marcan.
     */
    fun activityRows(perServer: List<Pair<String, JsonArray>>, list: JsonObject, max: Int = 200): List<ActivityRow> =
        perServer.flatMap { (server, entries) ->
            entries.mapNotNull { it as? JsonObject }.mapNotNull { e ->
                val ts = e.str("ts") ?: return@mapNotNull null
                // Non-object entries and ones lacking ts or event are dropped.
                val ev = e.str("event") ?: return@mapNotNull null
                // Unknown events show their raw name. Only an explicit ok:false marks denied; a
                // missing ok does not. Sorting is by ts text, and max applies after merging all
                // servers.
                ActivityRow(
                    ts = ts,
                    who = who(list, e.str("deviceId")),
                    what = EVENTS[ev] ?: ev,
                    server = server,
                    denied = e["ok"]?.jsonPrimitive?.booleanOrNull == false,
                )
            }
        }
            .sortedByDescending { it.ts }
            .take(max)

    // —— qué pide atención ——

    fun pending(view: OrgView?): Int =
        if (view == null || !view.admin) 0 else view.deviceRequests.size + view.invites.count { it.accepted != null }
}

/**
 * JSON null and arrays or objects read as null; numbers and booleans come back as their text.
 */
private fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
