package app.dorberex.protocol

/**
 * Onboarding checklist ("Puesta a punto"): the story chapters (01–05, with 02
 * split into 02 / 02a "desde el bolsillo"), step ordering and completeness,
 * the bar model, the per-app card copy, and the pure [view] that decides what
 * the panel shows.
 */
object Setup {

    val STORY = listOf(
        StoryStep("01", "Conectá", "Connect", "conectá", "connect"),
        StoryStep("02", "Contestá", "Answer", "contestá", "answer"),
        StoryStep("03", "Metete", "Step in", "metete", "step-in"),
        StoryStep("04", "Las llaves son tuyas", "Keep the keys", "llaves", "keys"),
        StoryStep("05", "Sumá a tu equipo", "Bring your team", "equipo", "team"),
    )

    /**
     * getValue throws for an unknown chapter, so every step's n must appear in STORY.
     */
    private val story = STORY.associateBy { it.n }

    const val TITLE = "Puesta a punto"

    /** The completion line. */
    const val DONE_TEXT =
        "Listo. Las llaves son tuyas y Dorberex te avisa cuando un agente te necesite."

    /** How long the completion line stays up before the panel hides. */
    const val DONE_FOR_MS: Long = 24L * 3600L * 1000L

    /** Sign-in link for the web app, opened from a QR code. */
    const val POCKET_URL = "https://panel.example/app/?lang=es&go=signin&from=qr"

    /**
     * Derives each step's state from the input and orders the steps for the
     * platform, the role and guest mode.
     */
    fun compute(
        state: SetupInput,
        hasPlatformAuth: Boolean = true,
        role: String = "owner",
        guest: Boolean = false,
    ): SetupResult {
        fun step(
            id: String, n: String, done: Boolean, card: String,
            sub: String? = null, auto: Boolean = false,
        ) = SetupStep(
            id = id, n = n, label = "$n · ${story.getValue(n).es}", labelEn = "$n · ${story.getValue(n).en}",
            done = done, card = card, sub = sub, auto = auto,
        )
        // Without platform auth, the phone door 02a comes before 02.
        val base = if (hasPlatformAuth) listOf("01", "02", "02a", "03", "04", "05")
        else listOf("01", "02a", "02", "03", "04", "05")
        val order = when {
            // Guests get only the two 02 doors, whatever the role.
            guest -> listOf("02", "02a")
            else -> base.filter {
                // 04 is kept for owners only; 05 is kept for owners and admins.
                when (it) {
                    "04" -> role == "owner"
                    "05" -> role == "owner" || role == "admin"
                    else -> true
                }
            }
        }
        // 02a uses chapter "02", so its label reads "02 · Contestá". It is auto whenever it is
        // done.
        val all = mapOf(
            "01" to step("01", "01", state.servers > 0, "connect"),
            "02" to step("02", "02", state.firstApproval,
                if (hasPlatformAuth) "approve" else "approve-phone",
                auto = state.firstApproval && state.firstElsewhere),
            "02a" to step("02a", "02", state.pocket, "pocket", "desde el bolsillo",
                auto = state.pocket),
            "03" to step("03", "03", state.termOpened,
                if (hasPlatformAuth) "step-in" else "step-in-phone",
                auto = state.termOpened && state.termFromGuided),
            "04" to step("04", "04", state.recovery, "keys"),
            "05" to step("05", "05", state.invited, "team"),
        )
        val steps = order.map { all.getValue(it) }
        // This is null when every step is done or dismissed. For example, with servers = 2 and 04
        // open, next is 04 even while 02 is still open.
        val firstOpen = steps.firstOrNull { it.id !in state.dismissed && !it.done }
        // From two servers on, the keys step outranks the first open step
        // unless it was dismissed.
        val next = if (!guest && state.servers >= 2 && "04" in order
            && !all.getValue("04").done && "04" !in state.dismissed) all.getValue("04") else firstOpen
        // done counts only finished steps, while complete also accepts dismissed ones. urgentKeys
        // requires next to be 04 and at least two servers.
        return SetupResult(
            steps = steps, next = next,
            done = steps.count { it.done }, total = steps.size,
            complete = steps.all { it.done || it.id in state.dismissed },
            urgentKeys = next?.id == "04" && state.servers >= 2,
        )
    }

    /**
     * Bar model in story order; 02 gets an entry for each of its two doors. A
     * dismissed step shows as done, and so does a step missing from the result.
     */
    fun bar(result: SetupResult, dismissed: Set<String>): List<SetupBarItem> = buildList {
        for (chapter in STORY) {
            val ids = if (chapter.n == "02") listOf("02", "02a") else listOf(chapter.n)
            for (id in ids) {
                // Without a 02a step in the result there is no 02a entry.
                val s = result.steps.firstOrNull { it.id == id } ?: if (id == "02a") continue else null
                add(SetupBarItem(
                    n = id, sub = id == "02a", label = chapter.es + if (id == "02a") " (desde el bolsillo)" else "",
                    done = if (s != null) s.done || id in dismissed else true,
                    current = result.next?.id == id,
                ))
            }
        }
    }

    /** The step's menu label, e.g. `02a · Contestá (desde el bolsillo)`. */
    fun stepLabel(step: SetupStep) =
        "${step.id} · ${story.getValue(step.n).es}${step.sub?.let { " ($it)" } ?: ""}"

    /**
     * The line for the last step that completed on its own and isn't in
     * [skip]; null if there is none.
     */
    fun achieved(result: SetupResult, skip: Set<String> = emptySet()): String? {
        // This is the last match in the result's step order, not the most recently finished step.
        val s = result.steps.lastOrNull { it.done && it.auto && it.id !in skip } ?: return null
        return when (s.id) {
            "03" -> "03 · Metete — hecho con tu primera aprobación"
            "02a" -> "02a · Contestá desde el bolsillo — hecho"
            else -> "${s.id} · ${story.getValue(s.n).es} — hecho"
        }
    }

    /** The folded card's title: the next chapter out of 05. */
    fun foldTitle(result: SetupResult) = "Puesta a punto · ${result.next?.n ?: "05"} de 05"

    /**
     * The card copy for a step: the native apps word the approval cards their
     * own way, and the iPhone points elsewhere for the keys.
     */
    fun copy(step: SetupStep, server: String, phoneReady: Boolean = false, app: App = App.Web) = when {
        // The native approval cases are checked before the iPhone keys case and the web fallback.
        app != App.Web && step.card == "approve" -> SetupCopy(
            "Tu primera aprobación.",
            "Abrí tu agente en $server y pedile algo: el pedido te llega acá.",
        )
        app != App.Web && step.card == "approve-phone" -> SetupCopy(
            "Tu primera aprobación, desde el teléfono.",
            "Esta Mac no tiene Touch ID: el pedido lo contestás desde el teléfono. " +
                "Abrí tu agente en $server y pedile algo: el pedido te llega al teléfono.",
        )
        app == App.IPhone && step.card == "keys" -> webCopy(step, server, phoneReady).let {
            it.copy(text = "${it.text} Generalo en la app de Mac o en panel.example.")
        }
        else -> webCopy(step, server, phoneReady)
    }

    /**
     * An unknown card gets empty title and text.
     */
    private fun webCopy(step: SetupStep, server: String, phoneReady: Boolean) = when (step.card) {
        "connect" -> SetupCopy("Conectá un servidor.", "Una línea y aparece acá.")
        "approve" -> SetupCopy(
            "Tu primera aprobación.",
            "Le pedimos algo a tu agente en $server y lo contestás acá.",
        )
        "step-in" -> SetupCopy("Metete en una sesión.", "Abrí su terminal, una shell o sus archivos.")
        "approve-phone" -> SetupCopy(
            "Tu primera aprobación, desde el teléfono.",
            "Esta computadora no tiene biometría (Touch ID, Windows Hello): el pedido " +
                "lo contestás desde el teléfono. Abrí tu agente en tu terminal y pedile algo.",
        )
        "step-in-phone" -> SetupCopy("Metete en una sesión.", "Metete desde el teléfono: abrí la terminal de una sesión.")
        "keys" -> SetupCopy(
            "Las llaves son tuyas.",
            "Guardá el código de recuperación: si perdés todos tus dispositivos, es la única forma de volver. Nosotros no podemos.",
        )
        "team" -> SetupCopy("Sumá a tu equipo.", "Mandá un link; elegís su rol y qué va a ver.")
        "pocket" -> if (phoneReady) SetupCopy(
            "Contestale desde el bolsillo.",
            "Tu teléfono ya está. Cuando le hayas activado los avisos, apretá Probar: le pedimos algo a tu agente en $server y te vibra el teléfono.",
        ) else SetupCopy(
            "Contestale desde el bolsillo.",
            "La próxima vez que tu agente pregunte, te llega al teléfono.",
        )
        else -> SetupCopy("", "")
    }

    /**
     * Picks what the panel shows and the marks to keep. A completed run shows
     * as done for [DONE_FOR_MS] after it was first shown, then hides for good;
     * while busy and not opened it folds; otherwise it shows open.
     */
    fun view(
        marks: SetupMarks,
        input: SetupInput,
        now: Long,
        busy: Boolean,
        open: Boolean,
        hasPlatformAuth: Boolean = true,
        role: String = "owner",
        hideAchieved: Set<String> = emptySet(),
    ): Pair<SetupView, SetupMarks> {
        // Once latched complete, the panel stays hidden and compute is skipped.
        if (marks.complete) return SetupView.Hidden to marks
        val dismissed = marks.dismissed.toSet()
        // Dismissals come from marks and replace input.dismissed. Guest mode is not passed, so it
        // stays false.
        val result = compute(input.copy(dismissed = dismissed), hasPlatformAuth, role)
        if (result.complete) {
            // The first time completion is seen, now is recorded. The caller must keep the
            // returned marks, or the 24-hour window restarts on every call.
            val since = marks.completeShown ?: now
            val latched = marks.copy(completeShown = since)
            // The comparison is strict. With completeShown = t, the view is still Done at t +
            // 86_400_000 and becomes Hidden one millisecond later.
            if (now - since > DONE_FOR_MS) return SetupView.Hidden to latched.copy(complete = true)
            return SetupView.Done to latched
        }
        val bar = bar(result, dismissed)
        return if (busy && !open) {
            SetupView.Folded(result, bar, foldTitle(result)) to marks
        } else {
            SetupView.Open(result, bar, achieved(result, hideAchieved)) to marks
        }
    }

    /** The app a card's copy is written for. */
    enum class App { Web, Mac, IPhone }
}
