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
 * Dominio puro (sin I/O ni Android): la organización como documento que el cliente lee y edita.
 */
object Team {
    data class Section(val key: String, val title: String)

    val ROLES = mapOf("owner" to "Dueño", "admin" to "Admin", "member" to "Miembro", "reader" to "Lector")

    val ROLE_HINT = mapOf(
        "reader" to "Lector: solo mira.",
        "member" to "Miembro: usa sus sesiones y las que le compartan.",
        "admin" to "Admin: todo, y administra el equipo.",
    )

    val PEOPLE = Section("people", "Personas")
    val DEVICES = Section("devices", "Dispositivos")
    val INVITES = Section("invites", "Invitaciones")
    val SERVERS = Section("servers", "Servidores")
    val RULES = Section("rules", "Reglas para compartir")
    val ACTIVITY = Section("activity", "Actividad")
    val ORG = Section("org", "Organización")

    fun roleName(role: String?): String = ROLES[role] ?: role ?: "—"
    fun rank(role: String?): Int = ROLE_RANK[role] ?: 0
    fun isAdmin(role: String?): Boolean = rank(role) >= rank("admin")

    /** Secciones según el rol. */
    fun sections(role: String?): List<Section> =
        if (isAdmin(role)) listOf(PEOPLE, DEVICES, INVITES, SERVERS, RULES, ACTIVITY, ORG)
        else listOf(PEOPLE, SERVERS, RULES, ORG)

    // --- Lectura del documento ---

    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

    fun people(list: JsonObject): List<TeamPerson> {
        val arr = list["people"]?.jsonArray ?: return emptyList()
        return arr.map {
            val p = it.jsonObject
            val srv = p["servers"]
            TeamPerson(
                sub = str(p, "sub") ?: "",
                email = str(p, "email"),
                name = str(p, "name"),
                role = str(p, "role") ?: "reader",
                all = srv is JsonPrimitive && srv.contentOrNull == "*",
                servers = (srv as? JsonArray)?.mapNotNull { el -> el.jsonPrimitive.contentOrNull } ?: emptyList(),
                devices = (p["devices"]?.jsonArray ?: emptyList()).map { d ->
                    TeamDevice(id = str(d.jsonObject, "id") ?: "", name = str(d.jsonObject, "name") ?: "dispositivo")
                },
            )
        }
    }

    fun policy(list: JsonObject): TeamPolicy {
        val p = list["policy"] as? JsonObject ?: return TeamPolicy()
        val d = TeamPolicy()
        return TeamPolicy(
            share = str(p, "share") ?: d.share,
            maxLevel = str(p, "maxLevel") ?: d.maxLevel,
            newSessions = str(p, "newSessions") ?: d.newSessions,
        )
    }

    fun version(list: JsonObject): Int = list["version"]?.jsonPrimitive?.intOrNull ?: 0
    fun hasRecovery(list: JsonObject): Boolean = list["recovery"] is JsonObject

    // --- Permisos en la UI ---

    fun canEdit(myRole: String?, mySub: String?, p: TeamPerson): Boolean =
        isAdmin(myRole) && p.role != "owner" && p.sub != mySub && (myRole == "owner" || p.role != "admin")

    fun assignableRoles(myRole: String?): List<String> =
        listOf("reader", "member") + (if (myRole == "owner") listOf("admin") else emptyList())

    fun inviteRoles(myRole: String?): List<String> =
        listOf("member", "reader") + (if (myRole == "owner") listOf("admin") else emptyList())

    // --- Etiquetas y selector ---

    /** Resumen legible del alcance, para la lista a primera vista. */
    fun serversLabel(p: TeamPerson, names: Map<String, String>): String = when {
        p.all || isAdmin(p.role) -> "todos los servidores"
        p.servers.isEmpty() -> "ningún servidor"
        else -> p.servers.joinToString(", ") { names[it] ?: it.take(8) }
    }

    /** ¿El selector de servidores aplica a este rol? Admin/owner ven todos por definición. */
    fun picksServers(p: TeamPerson): Boolean = !isAdmin(p.role)

    // --- Búsqueda (puro) ---

    /** Busca en nombre, correo y rol, sin distinguir mayúsculas. */
    fun filter(people: List<TeamPerson>, q: String): List<TeamPerson> {
        val term = q.trim().lowercase()
        if (term.isEmpty()) return people
        return people.filter { p ->
            listOfNotNull(p.name, p.email, roleName(p.role)).any { it.lowercase().contains(term) }
        }
    }

    // --- Quién publicó la org (lenguaje humano) ---

    /** Nombre de la persona que firmó la org, resuelto por el dispositivo firmante, o el código
     *  de recuperación. `—` si el firmante no está en la lista. */
    fun signerLabel(list: JsonObject): String {
        val signedBy = str(list, "signedBy") ?: return "—"
        if (signedBy == "recovery") return "el código de recuperación"
        for (p in people(list)) {
            p.devices.firstOrNull { it.id == signedBy }?.let { return "${p.label} (${it.name})" }
        }
        return "—"
    }

    // --- Actividad ---

    val EVENTS = mapOf(
        "term.open" to "abrió la terminal de una sesión",
        "shell.open" to "abrió una shell",
        "shell.attach" to "retomó una shell",
        "shell.kill" to "terminó una shell",
        "action" to "mandó una acción",
        "resume" to "retomó una sesión",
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
    )

    /** Dispositivo → persona, para nombrar el evento. */
    fun who(list: JsonObject, deviceId: String?): String {
        if (deviceId == null) return "—"
        val person = people(list).firstOrNull { p -> p.devices.any { it.id == deviceId } }
        return person?.label ?: deviceId.take(8)
    }

    /** Mezcla el diario de cada servidor, mapea el dispositivo a su persona y ordena del más nuevo. */
    fun activityRows(
        perServer: List<Pair<String, JsonArray>>,
        list: JsonObject,
        max: Int = 200,
    ): List<ActivityRow> =
        perServer.flatMap { (server, entries) ->
            entries.mapNotNull { it as? JsonObject }.mapNotNull { e ->
                val ts = str(e, "ts") ?: return@mapNotNull null
                val ev = str(e, "event") ?: return@mapNotNull null
                ActivityRow(
                    ts = ts,
                    who = who(list, str(e, "deviceId")),
                    event = EVENTS[ev] ?: ev,
                    server = server,
                    bad = e["ok"]?.jsonPrimitive?.booleanOrNull == false,
                )
            }
        }.sortedByDescending { it.ts }.take(max)

    // --- Opciones de las reglas para compartir ---

    val SHARE_OPTIONS = listOf(
        "owner" to "El dueño de cada sesión (y los admins)",
        "admin" to "Solo los admins",
    )

    val MAX_OPTIONS = listOf(
        "use" to "Ver y usar (terminal, Permitir, Responder)",
        "view" to "Solo ver (mensajes y estado)",
    )

    val NEW_OPTIONS = listOf(
        "private" to "Son privadas de quien las abre",
        "view" to "Las ve todo el equipo del servidor",
        "use" to "Las usa todo el equipo del servidor",
    )

    // --- Lo pendiente que más importa al admin (puro desde la vista) ---

    fun pending(view: OrgView?): Int {
        if (view == null || !view.admin) return 0
        return view.deviceRequests.size + view.invites.count { it.accepted != null }
    }

    // --- Identificadores legibles ---

    /** Código corto legible de un dispositivo. */
    fun deviceCode(id: String): String {
        val hex = Crypto.sha256("dorberex-device|$id".encodeToByteArray())
            .take(4).joinToString("") { "%02x".format(it.toInt() and 0xff) }.uppercase()
        return hex.take(4) + "-" + hex.drop(4)
    }

    // --- Recuperación por código: 25 caracteres en grupos de 5; la semilla se deriva con el org. ---

    private const val CODE_ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun newRecoveryCode(random: ByteArray = Crypto.randomBytes(25)): String =
        random.take(25).map { CODE_ABC[it.toInt() and 0x1f] }.joinToString("").chunked(5).joinToString("-")

    fun normalizeRecoveryCode(code: String): String =
        code.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    fun recoverySeed(org: String, code: String): ByteArray =
        Crypto.sha256("dorberex-recovery|$org|${normalizeRecoveryCode(code)}".encodeToByteArray())

    // --- Verbos (puros: doc -> doc') ---

    private fun withPeople(list: JsonObject, f: (List<JsonObject>) -> List<JsonObject>): JsonObject {
        val arr = list["people"]?.jsonArray ?: emptyList()
        val people = f(arr.map { it.jsonObject })
        return JsonObject(list + ("people" to JsonArray(people)))
    }

    private fun set(j: JsonObject, k: String, v: JsonElement): JsonObject = JsonObject(j + (k to v))
    private fun edit(list: List<JsonObject>, sub: String, f: (JsonObject) -> JsonObject) =
        list.map { if (str(it, "sub") == sub) f(it) else it }

    fun setRole(sub: String, role: String): (JsonObject) -> JsonObject =
        { list -> withPeople(list) { edit(it, sub) { p -> set(p, "role", JsonPrimitive(role)) } } }

    fun removePerson(sub: String): (JsonObject) -> JsonObject =
        { list -> withPeople(list) { pl -> pl.filter { str(it, "sub") != sub } } }

    fun setServers(sub: String, servers: List<String>): (JsonObject) -> JsonObject =
        { list -> withPeople(list) { edit(it, sub) { p -> set(p, "servers", JsonArray(servers.distinct().map(::JsonPrimitive))) } } }

    fun rename(name: String): (JsonObject) -> JsonObject =
        { list -> set(list, "name", JsonPrimitive(name.trim())) }

    fun normalize(p: TeamPolicy): TeamPolicy =
        if (p.newSessions == "use" && p.maxLevel == "view") p.copy(newSessions = "view") else p

    fun setPolicy(p: TeamPolicy): (JsonObject) -> JsonObject = { list ->
        val n = normalize(p)
        set(list, "policy", JsonObject(mapOf(
            "share" to JsonPrimitive(n.share),
            "maxLevel" to JsonPrimitive(n.maxLevel),
            "newSessions" to JsonPrimitive(n.newSessions),
        )))
    }

    fun transferTo(sub: String, mySub: String): (JsonObject) -> JsonObject = { list ->
        val next = withPeople(list) { pl ->
            pl.map { p ->
                val s = str(p, "sub")
                when {
                    s == sub -> set(p, "role", JsonPrimitive("owner"))
                    s == mySub -> set(p, "role", JsonPrimitive("admin"))
                    else -> p
                }
            }
        }
        JsonObject(next - "recovery")
    }

    /** Agrega un servidor a la lista, reemplazando el que tenga el mismo agentId. */
    fun addServer(agentId: String, name: String): (JsonObject) -> JsonObject = { list ->
        val others = (list["servers"]?.jsonArray ?: JsonArray(emptyList()))
            .filter { str(it.jsonObject, "agentId") != agentId }
        set(list, "servers", JsonArray(others + JsonObject(mapOf(
            "agentId" to JsonPrimitive(agentId),
            "name" to JsonPrimitive(name),
        ))))
    }

    /** Escribe en la org la llave pública de recuperación. */
    fun setRecovery(signPublic: String): (JsonObject) -> JsonObject =
        { list -> set(list, "recovery", JsonObject(mapOf("signPublic" to JsonPrimitive(signPublic)))) }
}
