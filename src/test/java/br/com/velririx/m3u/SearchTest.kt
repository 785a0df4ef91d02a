/*
 * Searches the playlist from the phone's search field and opens a result in the player. The list
 * mixes sections so that the query "lu" matches titles in live, movies and series and one group
 * name. One adult entry whose title matches and one title that doesn't match must stay out. The
 * test types one letter and then two, advancing the Compose clock 300 ms each time before it
 * checks results. Finally it checks that the player received the movie's URL.
 */
package br.com.velririx.m3u

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SearchTest : AppTest() {
    /**
     * Jornal matches only through its group Lumen Notícias, and Lua Proibida sits in the Adultos
     * group. Both decide whether the count is 4.
     */
    init {
        panel.files["/list1.m3u"] = { TestPanel.m3u(TestPanel.playlist(
            "Lua Canal|Canais Abertos|http://tv.example/live/1.ts",
            "Lua Filme|Filmes Ação|http://tv.example/movie/2.mp4",
            "Lua Série S01E01|Séries Netflix|http://tv.example/series/3.mp4",
            "Lua Proibida|Adultos|http://tv.example/movie/4.mp4",
            "Sol Canal|Canais Abertos|http://tv.example/live/5.ts",
            "Jornal|Lumen Notícias|http://tv.example/live/6.ts",
        )) }
        panel.link(1 to "Lista A")
    }

    /**
     * Same view-tree search as in PlayerTest: it returns null until a PlayerView is attached.
     */
    private fun playerView(): PlayerView? {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    @Test fun twoLettersFindChannelsOfEverySectionAndOpenThePlayer() {
        compose.waitUntil(20_000) { hasText("Filmes") }
        compose.onNode(hasContentDescription("Pesquisar")).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("l")
        compose.mainClock.advanceTimeBy(300)
        // A single letter must give the minimum-length hint instead of results.
        compose.waitUntil { hasText("Digite ao menos 2 caracteres para pesquisar.") }
        assertFalse(hasText("Lua Filme"))

        compose.onNode(hasSetTextAction()).performTextReplacement("lu")
        compose.mainClock.advanceTimeBy(300)
        compose.waitUntil(20_000) { hasText("4 resultados") }
        listOf("Lua Canal", "Lua Filme", "Lua Série S01E01", "Jornal").forEach { compose.onNodeWithText(it).assertExists() }
        assertFalse(hasText("Lua Proibida") || hasText("Sol Canal"))

        compose.onNodeWithText("Lua Filme").performClick()
        compose.waitUntil(20_000) { playerView() != null }
        assertEquals("http://tv.example/movie/2.mp4", playerView()!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
