package br.com.velririx.m3u

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Test

/** The default small phone: on w411dp-h891dp Robolectric never lays out an AlertDialog holding a text field to rest. */
class AdultLockTest : AppTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(20_000) { shows(text) }

    private fun open(section: String, vararg entries: String) {
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist(*entries)) }
        panel.link(1 to "Lista A")
        // The app asks the panel again every 5 s of the Compose clock.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); shows("TV ao vivo") }
        // The snackbar covers the section tiles of the small phone until it goes.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); !shows("Lista sincronizada com sucesso.") }
        click(section)
    }

    private fun enterPin(pin: String) {
        await("Conteúdo adulto")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(pin)
        click("Confirmar")
    }

    @Test fun adultGroupShowsLockAndOpensOnlyWithThePin() {
        open("TV ao vivo", "Canal Aberto|Esportes|http://cdn/live/a.ts", "Quente Um|Adultos XXX|http://cdn/live/x1.ts")
        await("TV AO VIVO · 1 itens")
        await("Canal Aberto")
        assertFalse(shows("Quente Um"))
        click("🔒 Adultos XXX")
        enterPin("1234")
        await("PIN incorreto")
        assertFalse(shows("Quente Um"))
        enterPin("0000")
        await("Quente Um")
        assertFalse(shows("Conteúdo adulto") || shows("🔒 Adultos XXX"))
    }

    @Test fun adultOnlySeriesAsksForThePinBeforeItsSeasons() {
        open("Séries", "Noite S01E01|Séries Adultos|http://cdn/series/n1.mp4")
        await("🔒 Noite")
        click("🔒 Noite")
        enterPin("0000")
        await("Noite")
        click("Noite")
        await("Temporada 01 · 1 episódios")
    }
}
