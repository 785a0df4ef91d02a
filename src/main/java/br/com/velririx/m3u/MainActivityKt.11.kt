package br.com.velririx.m3u

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

private val Bg = Color(0xFF111315)
private val Border = Color(0xFF30353B)
private val Orange = Color(0xFFFF861A)
private val TextMain = Color(0xFFF5F6F7)

@Composable
private fun CatalogPosterCard(
    poster: String?,
    title: String,
    badge: String,
    progress: Float?,
) {
    // Children draw in declaration order, so the badge, the bottom shade and the progress bar
    // always sit on top of the poster or placeholder.
    Box(contentAlignment = Alignment.TopStart) {
        // A blank URL is treated like null and gets the placeholder rather than an image request.
        if (!poster.isNullOrBlank()) {
            AsyncImage(
                model = poster,
                contentDescription = "Capa de $title",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Placeholder tint picked deterministically from the title
            val palette = listOf(
                Color(0xFF49312B),
                Color(0xFF392741),
                Color(0xFF20404A),
                Color(0xFF3D292A),
                Color(0xFF354033),
            )
            // floorMod keeps the index in 0 until palette.size even when hashCode is negative,
            // where % would give a negative index and throw. For example, a hash of -7 gives
            // floorMod(-7, 5) = 3.
            val color = palette[Math.floorMod(title.hashCode(), palette.size)]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color.copy(alpha = .90f))
                    .padding(10.dp),
                contentAlignment = Alignment.BottomStart,
            ) {
                Text(
                    title.uppercase(),
                    color = TextMain,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Text(
            badge,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(6.dp)
                .background(Bg.copy(alpha = .82f), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 3.dp),
            color = TextMain,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
        // The shade is drawn whether or not there is progress, so it is always present.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(38.dp)
                .background(Bg.copy(alpha = .42f)),
        )
        // A null progress omits the bar entirely. Zero still draws an empty track.
        progress?.let {
            LinearProgressIndicator(
                progress = { it },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(4.dp),
                color = Orange,
                trackColor = Border,
            )
        }
    }
}

/**
 * Sets the accessibility label for the resume action, built from the title.
 */
private fun SemanticsPropertyReceiver.catalogPosterResumeDescription(title: String) {
    contentDescription = "Retomar $title"
}

private fun SemanticsPropertyReceiver.catalogPosterRemoveDescription(title: String) {
    contentDescription = "Excluir $title de Continuar assistindo"
}
