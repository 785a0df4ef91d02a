package br.com.velririx.m3u

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

private val Orange = Color(0xFFFF861A)
private val TextMain = Color(0xFFF5F6F7)
private val TextMuted = Color(0xFFA3ABB5)

@Composable
private fun SupportContact(phone: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 10.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Image(
            painterResource(R.drawable.ic_whatsapp_support),
            "WhatsApp",
            Modifier.size(32.dp)
        )
        Column(
            Modifier.padding(start = 10.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            Text(
                "SUPORTE WHATSAPP",
                color = TextMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp
            )
            // The number is shown after a literal plus, so callers pass it without a leading sign.
            Text(
                "+$phone",
                color = TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun ContentArtwork(channel: Channel, compact: Boolean = false) {
    // Only http(s) logos are loaded; anything else falls back to a play glyph.
    val url = channel.logo?.trim()?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
    // Both sizes keep a 2:3 portrait ratio: 44×66 when compact, 58×87 otherwise. Clip comes before
    // background so the fill gets the rounded corners too.
    Box(
        Modifier.size(if (compact) 44.dp else 58.dp, if (compact) 66.dp else 87.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF252A30)),
        Alignment.Center
    ) {
        // The logo is trimmed before the case-insensitive prefix check, so padded or upper-case
        // URLs still load.
        if (url != null)
            // Crop fills the whole box and trims any overflow, so logos of any shape keep the
            // fixed size.
            AsyncImage(url, "Capa de ${channel.title}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else
            Text("▶", color = Orange, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
