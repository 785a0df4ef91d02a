/*
 * Checks the access notice the app shows when the panel's device-config answers 403 with an error
 * code. The notice takes the place of the linked list, shows the support phone and a hint to give
 * the MAC to support, and stays through a restart while later syncs fail. It goes away once a sync
 * finds a linked list again. The deny, linkListA and resume helpers change the panel's answer,
 * serve and link a one-channel list, and make the app resume.
 */
package br.com.velririx.m3u

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessNoticeTest : AppTest() {
    private fun deny(error: String) {
        // noticeShows looks for the app's own wording for each error code, not for this message.
        panel.deviceConfig = { TestPanel.json(403, JSONObject().put("error", error)
            .put("message", "Plano suspenso pelo revendedor.").put("support_phone", "+55 (11) 97777-6666")) }
    }

    private fun linkListA() {
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist("Globo|Canais|http://tv.example/1.ts")) }
        panel.link(1 to "Lista A")
    }

    private fun resume() = compose.activityRule.scenario.run {
        // From RESUMED, moving to STARTED pauses the activity, so the second move brings a real
        // resume.
        moveToState(Lifecycle.State.STARTED); moveToState(Lifecycle.State.RESUMED)
    }

    private fun noticeShows(heading: String, message: String) {
        waitForText(heading, 20_000)
        // The expected digits are the support phone given in deny with its punctuation stripped.
        assertTrue(tree(), hasText(message) && hasText("5511977776666") && hasText("Informe este MAC ao suporte"))
        assertFalse(tree(), hasText("Lista A"))
    }

    @Test fun blockedDeviceDropsListAndKeepsNoticeAcrossRestartUntilASyncSucceeds() {
        linkListA()
        waitForText("Lista A", 20_000)

        deny("device_blocked")
        resume()
        noticeShows("Acesso bloqueado", "Seu plano está bloqueado. Entre em contato com o suporte.")

        // A 500 with a different error must not clear the notice, and counting requests first
        // makes sure the app really asked again after the restart.
        panel.deviceConfig = { TestPanel.json(500, JSONObject().put("error", "maintenance")) }
        val asked = panel.deviceRequests().size
        compose.activityRule.scenario.recreate()
        compose.waitUntil(20_000) { panel.deviceRequests().size > asked }
        compose.waitForIdle()
        noticeShows("Acesso bloqueado", "Seu plano está bloqueado. Entre em contato com o suporte.")

        linkListA()
        compose.onNodeWithText("Recarregar", substring = true).performClick()
        waitForText("Lista A", 20_000)
        assertFalse(tree(), hasText("Acesso bloqueado"))
    }

    @Test fun inactiveDeviceWithoutListShowsNoticeUntilResumeSyncLoadsList() {
        // No list is linked yet, so the first answer the app gets is the denial.
        deny("device_inactive")
        noticeShows("Acesso inativo", "Seu plano está inativo. Entre em contato com o suporte.")

        linkListA()
        resume()
        waitForText("Lista A", 20_000)
        assertFalse(tree(), hasText("Acesso inativo"))
    }
}
