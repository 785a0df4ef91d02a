package br.com.velririx.m3u

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

// ─── Paleta de cores ──────────────────────────────────────────────────────────
private val Orange         = Color(0xFFFF861A)
private val TextMuted      = Color(0xFFA3ABB5)

// ─── Cabeçalho da marca: logo da revenda ou texto VELRIRIX ────────────────────
@Composable
private fun BrandHeader(
    compact: Boolean = false,
    resellerLogoUrl: String = ""
) {
    // Compact mode also cuts the bottom gap from 22 dp to 8 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (compact) 8.dp else 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank or whitespace-only URL, including the default empty string, shows the text
        // header instead, so no image request is made.
        if (resellerLogoUrl.isNotBlank()) {
            // Fit keeps the whole logo visible inside a fixed box, 180x72 dp or 128x54 dp when
            // compact, so wide or tall logos are letterboxed, never cropped.
            AsyncImage(
                model = resellerLogoUrl,
                contentDescription = "Logo da revenda",
                modifier = Modifier
                    .width(if (compact) 128.dp else 180.dp)
                    .height(if (compact) 54.dp else 72.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("VELRIRIX", color = Orange, fontSize = 25.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
            Text("A LISTA", color = TextMuted, fontSize = 11.sp, letterSpacing = 3.sp)
        }
    }
}
