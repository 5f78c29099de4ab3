/*
 * Exercises the Setup checklist. compute turns a SetupInput plus platform, role and guest flags
 * into an ordered step list. view maps that list to Open, Folded, Done or Hidden and returns
 * updated SetupMarks. bar, stepLabel, achieved and copy produce the visible text. SetupMarks is
 * the saved state, so the done-line test feeds the marks from each view call into the next call.
 */
package app.dorberex.protocol

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SetupTest {
    /**
     * Sets every input flag the checklist counts, with one server, so the done path can be
     * reached.
     */
    private val allDone = SetupInput(servers = 1, firstApproval = true, pocket = true, termOpened = true,
        recovery = true, invited = true)

    private fun ids(r: SetupResult) = r.steps.map { it.id }

    @Test
    fun `a fresh owner sees the checklist open on connect, folded while busy`() {
        // With nothing done and not busy, the checklist is open even though open is false, and the
        // marks come back unchanged.
        val (v, marks) = Setup.view(SetupMarks(), SetupInput(), now = 0, busy = false, open = false)
        v as SetupView.Open
        // The total of 6 matches the six bar entries, 01 through 05 including 02a.
        assertEquals("01", v.result.next?.id); assertEquals(0, v.result.done); assertEquals(6, v.result.total)
        assertEquals(listOf("01", "02", "02a", "03", "04", "05"), v.bar.map { it.n })
        assertEquals(listOf(true, false, false, false, false, false), v.bar.map { it.current })
        assertEquals(SetupMarks(), marks)
        // One server marks 01 done. busy then folds the view, and the title counts step numbers,
        // so 02a does not raise the 05.
        val folded = Setup.view(SetupMarks(), SetupInput(servers = 1), 0, busy = true, open = false).first
        assertEquals("Puesta a punto · 02 de 05", (folded as SetupView.Folded).title)
        // An explicit open keeps the list open while busy.
        assertTrue(Setup.view(SetupMarks(), SetupInput(), 0, busy = true, open = true).first is SetupView.Open)
    }

    @Test
    fun `compute orders the steps for each platform, role and guest mode`() {
        val none = SetupInput()
        // Without platform auth, 02a moves ahead of 02, and steps 02 and 03 use the phone cards.
        assertEquals(listOf("01", "02a", "02", "03", "04", "05"), ids(Setup.compute(none, hasPlatformAuth = false)))
        assertEquals(listOf("approve-phone", "step-in-phone"),
            Setup.compute(none, false).steps.filter { it.id in setOf("02", "03") }.map { it.card })
        // admin drops step 04; member drops 04 and 05; guest mode keeps only 02 and 02a.
        assertEquals(listOf("01", "02", "02a", "03", "05"), ids(Setup.compute(none, role = "admin")))
        assertEquals(listOf("01", "02", "02a", "03"), ids(Setup.compute(none, role = "member")))
        assertEquals(listOf("02", "02a"), ids(Setup.compute(none, role = "member", guest = true)))
        assertEquals(listOf("02", "02a"), ids(Setup.compute(none, hasPlatformAuth = false, guest = true)))
        // The dismissed 02 is skipped for next but not counted in done: only 01 and 02a give the
        // 2. It still does not block complete once 03 is done.
        val r = Setup.compute(SetupInput(servers = 1, pocket = true, dismissed = setOf("02")), role = "member")
        assertEquals("03", r.next?.id); assertEquals(2, r.done); assertFalse(r.complete)
        assertTrue(Setup.compute(SetupInput(servers = 1, pocket = true, termOpened = true, dismissed = setOf("02")), role = "member").complete)
    }

    @Test
    fun `from two servers on the keys step comes first`() {
        // With two servers and no recovery, the keys step jumps ahead and is urgent; one server
        // keeps the normal order.
        val two = Setup.compute(SetupInput(servers = 2))
        assertEquals("04", two.next?.id); assertTrue(two.urgentKeys)
        val one = Setup.compute(SetupInput(servers = 1))
        assertEquals("02", one.next?.id); assertFalse(one.urgentKeys)
        // Dismissing 04, having recovery, the admin role or guest mode each cancel the jump.
        assertEquals("02", Setup.compute(SetupInput(servers = 2, dismissed = setOf("04"))).next?.id)
        assertEquals("02", Setup.compute(SetupInput(servers = 2, recovery = true)).next?.id)
        assertEquals("02", Setup.compute(SetupInput(servers = 2), role = "admin").next?.id)
        assertEquals("02", Setup.compute(SetupInput(servers = 2), guest = true).next?.id)
        // When everything else is done, 04 is simply next, without urgency.
        val keysLast = Setup.compute(allDone.copy(recovery = false))
        assertEquals("04", keysLast.next?.id); assertFalse(keysLast.urgentKeys)
    }

    @Test
    fun `the done line shows for DONE_FOR_MS from when first shown, then hides for good`() {
        // The first call with everything done records now as completeShown but not complete, and
        // shows Done even while busy.
        val (v0, m0) = Setup.view(SetupMarks(), allDone, now = 1000, busy = true, open = false)
        assertEquals(SetupView.Done, v0); assertEquals(1000L, m0.completeShown); assertFalse(m0.complete)
        // At exactly DONE_FOR_MS later the marks are untouched and Done still shows; 1 ms more
        // hides it and sets complete.
        val (v1, m1) = Setup.view(m0, allDone, now = 1000 + Setup.DONE_FOR_MS, busy = false, open = true)
        assertEquals(SetupView.Done, v1); assertEquals(m0, m1)
        val (v2, m2) = Setup.view(m1, allDone, now = 1001 + Setup.DONE_FOR_MS, busy = false, open = true)
        assertEquals(SetupView.Hidden, v2); assertTrue(m2.complete)
        // Once complete is set the checklist stays hidden, even for empty input.
        assertEquals(SetupView.Hidden, Setup.view(m2, SetupInput(), now = 0, busy = false, open = true).first)
        // Dismissing the remaining 04 and 05 also reaches Done.
        val dismissedRest = SetupMarks().dismiss("05").dismiss("04")
        assertEquals(SetupView.Done, Setup.view(dismissedRest, allDone.copy(recovery = false, invited = false), 0, false, true).first)
    }

    @Test
    fun `bar, labels, achieved line and card copy`() {
        val r = Setup.compute(SetupInput(servers = 1, firstApproval = true, firstElsewhere = true, pocket = true), role = "member")
        // The set supplies 03, the only member step still open. The bar still has six entries and
        // all read done.
        assertEquals(listOf(true, true, true, true, true, true),
            Setup.bar(r, setOf("03")).map { it.done })
        assertEquals("Conectá", Setup.bar(r, emptySet())[0].label)
        assertEquals("Contestá (desde el bolsillo)", Setup.bar(r, emptySet())[2].label)
        val pocket = r.steps.first { it.id == "02a" }
        // stepLabel shows the 02a number, while the step's own label keeps 02.
        assertEquals("02a · Contestá (desde el bolsillo)", Setup.stepLabel(pocket))
        assertEquals("02 · Contestá", pocket.label)
        assertEquals("02a · Contestá desde el bolsillo — hecho", Setup.achieved(r))
        // With both 02 and 02a done achieved names 02a, and passing 02a in the set makes it fall
        // back to 02.
        assertEquals("02 · Contestá — hecho", Setup.achieved(r, setOf("02a")))
        assertNull(Setup.achieved(Setup.compute(SetupInput(servers = 1, firstApproval = true))))
        val approve = r.steps.first { it.id == "02" }
        assertEquals("Le pedimos algo a tu agente en srv y lo contestás acá.", Setup.copy(approve, "srv").text)
        // The app changes who starts the request: by default it is sent from here, and on Mac the
        // user asks the agent.
        assertEquals("Abrí tu agente en srv y pedile algo: el pedido te llega acá.", Setup.copy(approve, "srv", app = Setup.App.Mac).text)
        val keys = Setup.compute(SetupInput()).steps.first { it.id == "04" }
        assertTrue(Setup.copy(keys, "srv", app = Setup.App.IPhone).text.endsWith("Generalo en la app de Mac o en panel.example."))
        assertTrue(Setup.copy(pocket, "srv", phoneReady = true).text.startsWith("Tu teléfono ya está."))
    }

    @Test
    fun `marks keep only the first approval and terminal`() {
        // Only the first approval's time and flag are kept, so the later elsewhere call is
        // ignored. The first terminal call's guided flag also stays.
        val m = SetupMarks().approved(5).approved(9, elsewhere = true).terminal(guided = true).terminal().invitedNow()
        assertEquals(SetupMarks(firstApproval = true, firstApprovalAt = 5, termOpened = true, termFromGuided = true, invited = true), m)
        // Dismissing the same step twice keeps one entry.
        assertEquals(listOf("04"), m.dismiss("04").dismiss("04").dismissed)
    }
}
