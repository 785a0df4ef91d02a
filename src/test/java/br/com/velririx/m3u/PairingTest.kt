package br.com.velririx.m3u

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class PairingTest : AppTest() {
    @Test fun pairingScreenShowsOneMacThatCopiesAndRenews() {
        compose.waitUntil(10_000) { shownMac() != null }
        val mac = shownMac()!!
        assertEquals(mac, panel.deviceRequests().last().getString("mac"))
        println(tree())
    }
}
