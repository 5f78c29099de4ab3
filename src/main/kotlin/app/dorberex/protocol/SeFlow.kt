package app.dorberex.protocol

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Flujo de enclave seguro: una llave del dispositivo firma en una sola tanda los
 * desafíos de todos los servidores. [unlock] lo conduce en paralelo y efectúa el
 * register/assert de cada uno.
 *
 * Decisión por servidor según su `auth.status`:
 * - esta llave es la de un registro previo   → `auth.assert` (si el servidor pide
 *   registro, se repite el inicio como `auth.register`);
 * - no hay llave inscrita (`keyType == null`) → `auth.register`;
 * - llave web y el destino sabe confirmarla   → migración: confirmar y luego
 *   `auth.register`;
 * - la elevación sigue vigente                → `auth.register` (reemplazo);
 * - en otro caso                              → fallo `needs-uv`.
 *
 * El resultado es por agentId, nunca todo-o-nada.
 */
class SeFlow(
    private val bridge: SeBridge,
    private val keys: SeKeys,
    /** Identificador del dispositivo; va dentro del mensaje firmado. */
    private val deviceId: String,
    /** Plazo, en milisegundos. */
    internal val timeoutMs: Long = 15_000,
    private val now: () -> Long = SeClock,
    /** Marca los cierres con `approver: true`. */
    private val approver: Boolean = false,
) {

    /**
     * Desbloquea todos los [targets] con una llave del dispositivo; cada servidor queda
     * con su propio resultado. Un cancelado, un servidor caído o uno sin soporte no
     * arrastra al resto. [primary] va como `target` a los servidores que lo admiten.
     */
    suspend fun unlock(
        targets: List<SeTarget>,
        reason: String? = null,
        primary: String? = targets.firstOrNull()?.agentId,
    ): Map<String, SeOutcome> {
        // With no targets, the bridge and the key store are never touched.
        if (targets.isEmpty()) return emptyMap()
        // If support() throws, it counts as NoLibrary. Every target then gets the same Unavailable
        // outcome.
        val support = runCatching { bridge.support() }.getOrDefault(SeSupport.NoLibrary)
        if (support != SeSupport.Ready) {
            return targets.associate { it.agentId to SeOutcome.Unavailable(support) }
        }
        return attempt(targets, reason, primary, retryOnInvalidKey = true)
    }

    /** Un intento de desbloqueo. [retryOnInvalidKey] acota la auto-recreación a una vez. */
    private suspend fun attempt(
        targets: List<SeTarget>,
        reason: String?,
        primary: String?,
        retryOnInvalidKey: Boolean,
    ): Map<String, SeOutcome> {
        val key = try {
            // A key is created only when none is stored, and it is saved before use. If load,
            // create or save fails, every target fails with KEY_ERROR.
            keys.load() ?: bridge.create().also { keys.save(it) }
        } catch (e: Exception) {
            return targets.associate {
                it.agentId to SeOutcome.Failed(e.message ?: "no se pudo crear la llave", KEY_ERROR)
            }
        }

        val out = mutableMapOf<String, SeOutcome>()

        // Fase de plan: en paralelo, decide la acción de cada servidor.
        val plans = mutableMapOf<SeTarget, Plan>()
        val withTarget = mutableSetOf<SeTarget>()
        for ((t, r) in parallel(targets) { plan(it, key) }) {
            when (r) {
                is Planned -> {
                    plans[t] = r.plan
                    if (r.withTarget) withTarget += t
                }
                else -> out[t.agentId] = r as SeOutcome
            }
        }

        // Migración web → SE: confirmar la llave anterior; con éxito pasa a registro.
        val confirmed = mutableSetOf<SeTarget>()
        // Fallback por destino: una migración ya hecha sigue siendo un éxito, aunque
        // la siguiente ceremonia falle o se cancele.
        val byPasskey: (SeTarget) -> SeOutcome =
            { _ -> SeOutcome.Unlocked(now() + 600_000, false) }
        // Iterates over a copy because the loop reassigns and removes entries in plans.
        for ((t, p) in plans.entries.toList()) {
            if (p != Plan.Migrate) continue
            try {
                // Never null here, because plan() returns Migrate only when confirmOld is set.
                // Confirmations run one at a time, not in parallel.
                t.confirmOld!!()
                plans[t] = Plan.Register
                confirmed += t
            } catch (e: SeException) {
                // Cancelado: lo ya migrado se cuenta y el resto sale como 'canceled'.
                if (e.canceled) {
                    for (x in plans.keys) {
                        // Targets not yet reached are also marked Canceled. Ones already removed
                        // from plans after a failure keep their Failed outcome.
                        out[x.agentId] = if (x in confirmed) byPasskey(x) else SeOutcome.Canceled
                    }
                    return out
                }
                plans.remove(t); out[t.agentId] = SeOutcome.Failed(e.message ?: "falló")
            } catch (e: Exception) {
                plans.remove(t); out[t.agentId] = failed(e)
            }
        }
        if (plans.isEmpty()) return out

        // Fase de desafío: todos a la vez, para que cada uno entregue su challenge
        // (o un fallo reportable de inmediato).
        val began = parallel(plans.keys.toList()) { t ->
            begin(t, if (plans[t] == Plan.Assert) "assert" else "register", key, target = if (t in withTarget) primary else null)
        }

        val prepared = mutableListOf<Prepared>()
        for ((t, r) in began) {
            when (r) {
                is Prepared -> prepared += r
                else -> out[t.agentId] = r as SeOutcome
            }
        }
        if (prepared.isEmpty()) return out

        // Tanda única: una sola llamada a sign firma todos los mensajes. Si la llave
        // quedó inválida se borra y se reintenta una vez; lo ya migrado se reintenta
        // sin confirmOld.
        val why = reason ?: SeText.reason(prepared.map { it.t.name })
        val sigs = try {
            // One sign call covers every message in prepared order. A count mismatch is raised as
            // SeException and handled by the catch below.
            bridge.sign(key.blob, prepared.map(::message), why).also {
                if (it.size != prepared.size) {
                    throw SeException("se devolvieron ${it.size} firmas para ${prepared.size} servidores")
                }
            }
        } catch (e: SeException) {
            if (e.invalidKey && retryOnInvalidKey) {
                // A failed delete is ignored. The recursive call passes retryOnInvalidKey = false,
                // so there is at most one retry.
                runCatching { keys.delete() }
                val retry = prepared.map { if (it.t in confirmed) SeTarget(it.t.agentId, it.t.name, it.t.rpc) else it.t }
                // Only prepared targets are retried. Map plus lets the retry's outcome replace any
                // earlier entry for the same agentId.
                return out + attempt(retry, reason, primary, retryOnInvalidKey = false)
            }
            // A target whose old key was already confirmed still counts as unlocked, even when
            // signing fails.
            for (p in prepared) out[p.t.agentId] =
                if (p.t in confirmed) byPasskey(p.t)
                else if (e.canceled) SeOutcome.Canceled
                else SeOutcome.Failed(e.message ?: "no se pudo firmar", KEY_ERROR)
            return out
        } catch (e: Exception) {
            for (p in prepared) out[p.t.agentId] =
                if (p.t in confirmed) byPasskey(p.t) else SeOutcome.Failed(e.message ?: "no se pudo firmar", KEY_ERROR)
            return out
        }
        // Pairs each Prepared with the signature at the same index.
        val signed = prepared.zip(sigs).toMap()

        // Fase de cierre en paralelo: cada servidor recibe su firma.
        val results = parallel(prepared.map { it.t }, FinishAttempt(prepared, this, key, signed))
        for ((t, r) in results) out[t.agentId] = r as SeOutcome
        return out
    }

    /** Corre [step] por cada target en paralelo y rinde el resultado por servidor. */
    internal suspend fun parallel(targets: List<SeTarget>, step: suspend (SeTarget) -> Any?): List<Pair<SeTarget, Any?>> =
        coroutineScope(ParallelAttempts(targets, this, step))

    /** Plan del servidor antes del desafío: consulta a auth.status. */
    private suspend fun plan(t: SeTarget, key: SeKey): Any {
        val st = try {
            t.rpc("auth.status", JsonObject(emptyMap())).jsonObject
        } catch (e: RpcException) {
            // A server without auth.status is Unsupported. Any other RPC error propagates to
            // parallel().
            if (e.message?.contains("método desconocido") == true) return SeOutcome.Unsupported
            throw e
        }
        if ("se" !in st.strings("types")) return SeOutcome.Unsupported
        val keyType = st.stringOf("keyType")
        // Assert only when the stored key is type "se" and its public key matches this device's
        // key.
        val mine = keyType == "se" && st.stringOf("sePublicKey") == key.publicKey
        val uvFresh = (st["uvFresh"] as? JsonPrimitive)?.booleanOrNull
        // Without uvFresh, replacement needs a future elevatedUntil. With uvFresh false, it needs
        // delegatedUntil > now, and a missing value counts as 0.
        val canReplace = when {
            uvFresh == null -> st.longOf("elevatedUntil")?.let { it > now() } == true
            uvFresh -> true
            else -> ((st.longOf("delegatedUntil") ?: 0) > now())
        }
        return when {
            // withTarget is true only when status reported uvFresh, so only those servers get the
            // `target` field.
            mine -> Planned(Plan.Assert, uvFresh != null)
            keyType == null -> Planned(Plan.Register, uvFresh != null)
            // Llave web con confirmación disponible: migrar.
            keyType == "webauthn" && t.confirmOld != null -> Planned(Plan.Migrate, uvFresh != null)
            // Elevación vigente: reemplazo directo.
            canReplace -> Planned(Plan.Register, uvFresh != null)
            else -> SeOutcome.Failed("${t.name} tiene otra llave de este dispositivo", "needs-uv")
        }
    }

    /** Inicio de desafío; un rechazo por falta de registro en un assert pasa a register. */
    private suspend fun begin(t: SeTarget, kind: String, key: SeKey, target: String?): Any {
        val params = buildJsonObject {
            put("kind", kind)
            put("type", "se")
        }
        val b = try {
            t.rpc("auth.begin", params).jsonObject
        } catch (e: RpcException) {
            // The retry uses kind "register", so it can recurse at most once.
            if (e.code == "needs-registration" && kind == "assert") return begin(t, "register", key, target)
            throw e
        }
        if (b.stringOf("type") != "se") return SeOutcome.Unsupported
        // Eco cruzado: la respuesta debe coincidir con kind, agentId y deviceId, y
        // traer un challenge.
        val challenge = b.stringOf("challenge")
        // Any echo mismatch or an empty challenge fails only this server.
        if (b.stringOf("kind") != kind
            || b.stringOf("agentId") != t.agentId
            || b.stringOf("deviceId") != deviceId
            || challenge.isNullOrEmpty()
        ) {
            return SeOutcome.Failed("respuesta de ${t.name} inválida para la llave del dispositivo")
        }
        return Prepared(t, kind, challenge, target)
    }

    /** Mensaje firmado ligado a la intención; sin target no lleva el sufijo. */
    private fun message(p: Prepared) = buildString {
        // Fields are joined with no escaping. For example, kind "assert", agentId "a1", deviceId
        // "d1", challenge "c1" and target "a1" give "dorberex-se|assert|a1|d1|c1|a1".
        append("dorberex-se|").append(p.kind).append('|').append(p.t.agentId)
        append('|').append(deviceId).append('|').append(p.challenge)
        if (p.target != null) append('|').append(p.target)
    }.encodeToByteArray()

    /** Cierre de un servidor ya firmado: register/assert del radio SE. */
    internal suspend fun finish(p: Prepared, key: SeKey, signature: String): SeOutcome {
        val result = p.t.rpc(if (p.kind == "register") "auth.register" else "auth.assert", buildJsonObject {
            put("type", "se")
            // The public key is sent only on register; an assert carries just the signature.
            if (p.kind == "register") put("publicKey", key.publicKey)
            put("signature", signature)
            if (p.target != null) put("target", p.target)
            if (approver) put("approver", true)
        }).jsonObject
        // Without elevatedUntil, the unlock lasts 600_000 ms (10 minutes), the same as the
        // byPasskey fallback.
        val until = (result["elevatedUntil"] as? JsonPrimitive)?.longOrNull ?: (now() + 600_000)
        return SeOutcome.Unlocked(until, p.kind == "register")
    }

    /**
     * A code is attached only for RpcException.
     */
    internal fun failed(e: Throwable): SeOutcome =
        SeOutcome.Failed(e.message ?: "falló", (e as? RpcException)?.code)

    private class Planned(val plan: Plan, val withTarget: Boolean)

    /**
     * Desafío en mano, antes de firmar. Acumular todos los challenges permite una
     * sola firma en tanda.
     */
    internal class Prepared(val t: SeTarget, val kind: String, val challenge: String, val target: String?)

    private enum class Plan { Assert, Register, Migrate }

    private fun JsonObject.stringOf(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.longOf(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.strings(k: String): List<String> =
        (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    companion object {
        const val TIMEOUT = "timeout"
        const val KEY_ERROR = "se-key"
    }
}
