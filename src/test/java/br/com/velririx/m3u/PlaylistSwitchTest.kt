/*
 * Checks the phone layout's playlist dialog: refreshing the linked lists, switching to another
 * list, and falling back when the chosen list is gone from the panel. pairWith starts with the
 * device unknown, then links lists and advances one poll interval so the first list loads.
 * openDialog waits for the load snackbar to leave before tapping the current list name. The two
 * lists share Canal Dois, so only Canal Um or Canal Três tells which list is loaded.
 */
package br.com.velririx.m3u

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class PlaylistSwitchTest : AppTest() {
    /** The app polls every 5 s while the panel doesn't know the device; the next poll loads the first list. */
    private fun pairWith(vararg lists: Pair<Int, String>) {
        waitForText("não cadastrado")
        val shared = "Canal Dois|Notícias|http://tv.test/live/2.ts"
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist("Canal Um|Esportes|http://tv.test/live/1.ts", shared)) }
        panel.files["/list2.m3u"] = { TestPanel.m3u(TestPanel.playlist(shared, "Canal Três|Notícias|http://tv.test/live/3.ts")) }
        panel.link(*lists)
        compose.mainClock.advanceTimeBy(5_000)
        waitForHome(lists.first().second)
    }

    /**
     * Home counts as shown when the list name and the live TV tile are present and the dialog's
     * refresh button is gone.
     */
    private fun waitForHome(name: String) =
        compose.waitUntil(20_000) { hasText(name) && hasText("TV ao vivo") && !hasText("Atualizar listas") }

    /** The list name is disabled while a switch's snackbar shows. */
    private fun openDialog(current: String) {
        compose.waitUntil(20_000) { !hasText("Lista carregada por completo.") }
        click(current)
        compose.waitUntil(20_000) { hasText("Atualizar listas") }
    }

    @Test fun listDialogRefreshesOptionsAndLoadsTheChosenOne() {
        pairWith(1 to "Lista A")
        openDialog("Lista A")
        assertFalse(hasText("Lista B"))
        panel.link(1 to "Lista A", 2 to "Lista B")
        click("Atualizar listas")
        waitForText("Lista B", 20_000)
        click("Lista B")
        waitForHome("Lista B")
        click("TV ao vivo")
        waitForText("Canal Três", 20_000)
        // The last device-config request carries id 2, so the switch went through the panel rather
        // than a cached list.
        assertEquals(2, panel.deviceRequests().last().optInt("playlist_id"))
    }

    @Test fun aPlaylistThePanelNoLongerHasFallsBackToItsDefault() {
        pairWith(1 to "Lista A", 2 to "Lista B")
        openDialog("Lista A")
        compose.waitUntil(20_000) { hasText("Lista B") }
        // The reseller removes Lista B while the dialog shows it.
        panel.link(1 to "Lista A")
        compose.onNode(textIs("Lista B") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Lista carregada por completo.", 20_000)
        // A request without playlist_id counts as 0, so a request for the default list shows up as
        // 0.
        val asked = panel.deviceRequests().map { it.optInt("playlist_id", 0) }
        // The app asked for list 2, got playlist_not_found from TestPanel.link, then asked again
        // with no id and received the first list.
        assertEquals(listOf(2, 0), asked.takeLast(2))
        waitForHome("Lista A")
        assertFalse(hasText("Não foi possível trocar a lista."))
    }
}
