/*
 * Tests the pairing screen of a device that no list is linked to yet. It checks that the screen
 * stays on and shows a MAC, that this MAC is the one sent to the panel, and that it survives a
 * restart. The copy and WhatsApp buttons carry that MAC, "Carregar lista" asks the panel again,
 * and "Novo ID" makes a new MAC that the panel is then sent. A second test shows that a support
 * number shorter than eight digits disables WhatsApp.
 */
package br.com.velririx.m3u

import android.content.ClipboardManager
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w411dp-h891dp")
class PairingTest : AppTest() {
    init {
        // The phone has 13 digits once its punctuation is stripped, within the eight to fifteen
        // the WhatsApp button needs.
        panel.appConfig = JSONObject().put("reseller", JSONObject().put("support_phone", "+55 (11) 99999-8888"))
    }

    @Test fun pairingScreenShowsTheMacItCopiesSharesAndRenews() {
        // The window must keep the screen on while the pairing screen waits.
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        compose.waitUntil(20_000) { shownMac() != null && hasText("Dispositivo não cadastrado") }
        val mac = shownMac()!!
        // The MAC shown must be the one the latest device request sent to the panel.
        assertEquals(mac, panel.deviceRequests().last().getString("mac"))

        compose.activityRule.scenario.recreate()
        compose.waitUntil(20_000) { shownMac() != null }
        assertEquals(mac, shownMac())

        compose.onNodeWithText("Copiar MAC").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(mac, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("MAC copiado.", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("WhatsApp").assertIsEnabled().performClick()
        val link = shadowOf(compose.activity).nextStartedActivity.data.toString()
        // The link uses the support phone's digits alone, and the MAC in its text has its colons
        // encoded as %3A.
        assertTrue(link, link.startsWith("https://wa.me/5511999998888?text=") && mac.replace(":", "%3A") in link)

        val before = panel.deviceRequests().size
        compose.onNodeWithText("Carregar lista").performClick()
        compose.waitUntil(20_000) { panel.deviceRequests().size > before }

        compose.onNodeWithText("Novo ID").performClick()
        compose.waitUntil(20_000) { shownMac() != mac && panel.deviceRequests().last().getString("mac") == shownMac() }
        assertNotEquals(mac, shownMac())
    }

    @Test fun whatsappNeedsASupportNumberOfEightToFifteenDigits() {
        // Waits until the first config has been applied, when the valid number lifts the warning.
        compose.waitUntil(20_000) { !hasText("O número do suporte ainda não está configurado") }
        panel.appConfig = JSONObject().put("reseller", JSONObject().put("support_phone", "1234567"))
        // "Novo ID" makes the app ask the panel again, and it then picks up the seven-digit
        // number, one short of the minimum.
        compose.onNodeWithText("Novo ID").performClick()
        compose.waitUntil(20_000) { hasText("O número do suporte ainda não está configurado no painel.") }
        compose.onNodeWithText("WhatsApp").assertIsNotEnabled()
    }
}
