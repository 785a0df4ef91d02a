/*
 * Checks the phone's Filmes section: group filters, paging through a long list, the filter field,
 * and favourites that survive recreating the activity. The playlist holds 160 action movies, one
 * drama and one live channel. So the section counts 161 items and the action group 160, and the
 * live group Esportes must not appear among the movie groups.
 */
package br.com.velririx.m3u

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class SectionsTest : AppTest() {
    /**
     * Searches the unmerged tree so that texts inside merged rows are found. It is true when any
     * node matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(20_000) { shows(text) }

    @Test fun moviesShowGroupsPagesSearchAndKeptFavourites() {
        // Zero-padded titles Filme 001..Filme 160 make the filter exact: "Filme 15" matches only
        // Filme 150..Filme 159, which is the 10 items checked later.
        val action = (1..160).map { "Filme %03d|Filmes Ação|http://cdn/movie/a$it.mp4".format(it) }
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist(*(action + "Drama Um|Filmes Drama|http://cdn/movie/d1.mp4" +
            "Canal X|Esportes|http://cdn/live/x.ts").toTypedArray())) }
        panel.link(1 to "Lista A")
        // The app asks the panel again every 5 s of the Compose clock.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); shows("TV ao vivo") }
        click("Filmes")
        await("FILMES · 161 itens")
        assertTrue(listOf("Todos", "★ Favoritos", "Filmes Ação", "Filmes Drama").all(::shows))
        assertFalse(shows("Esportes"))

        click("Filmes Ação")
        await("FILMES · 160 itens")
        await("Filme 001")
        val rows = compose.onNode(hasScrollToIndexAction())
        // The scroll to 149 comes first. Retrying 159 until it succeeds covers the list not yet
        // holding 160 rows.
        rows.performScrollToIndex(149)
        compose.waitUntil(20_000) { runCatching { rows.performScrollToIndex(159) }.isSuccess }
        await("Filme 160")

        compose.onNode(hasSetTextAction()).performTextInput("Filme 15")
        await("FILMES · 10 itens")
        await("Filme 150")
        assertFalse(shows("Filme 001"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        await("Filme 001")

        // Stars the first outline star, which belongs to Filme 001, so the favourites filter shows
        // one item.
        compose.onAllNodesWithText("☆")[0].performClick()
        click("★ Favoritos")
        await("FILMES · 1 itens")
        await("Filme 001")
        // After recreation the same count and title must show, so both the favourite and the
        // selected filter are kept.
        compose.activityRule.scenario.recreate()
        await("FILMES · 1 itens")
        await("Filme 001")
    }
}
