package br.com.velririx.m3u

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Panel = Color(0xFF1B1E22)

private val Border = Color(0xFF30353B)

private val TextMain = Color(0xFFF5F6F7)

private val TextMuted = Color(0xFFA3ABB5)

// Poster with title and subtitle below it; watch and remove buttons appear only when onRemove is set.
@Composable
private fun CatalogPosterCard(
    title: String,
    subtitle: String,
    logo: String,
    tag: String,
    width: Dp,
    progress: Float? = null,
    onRemove: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
    ) {
        // The aspect ratio sets height to width / 0.69, so a 100dp card gets a poster about 145dp
        // tall. Only this area is clickable; the text below is not.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.69f)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = Panel,
            border = BorderStroke(1.dp, Border),
        ) {
            CatalogPosterCardContent(
                logo = logo,
                title = title,
                tag = tag,
                progress = progress,
            )
        }

        // One line with ellipsis keeps each text row at a fixed height however long the title or
        // subtitle is.
        Text(
            title,
            modifier = Modifier.padding(top = 5.dp),
            color = TextMain,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            subtitle,
            color = TextMuted,
            fontSize = 9.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        if (onRemove != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same handler as the poster tap, so watching from here and tapping the poster
                // always do the same thing.
                TextButton(
                    onClick = onClick,
                    modifier = Modifier
                        .height(28.dp)
                        .semantics { contentDescription = "Assistir $title" },
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)
                ) { Text("Assistir", color = Accent, fontSize = 9.sp, maxLines = 1) }
                // The 28dp height and 3dp side padding keep both buttons on one row within narrow
                // card widths.
                TextButton(
                    onClick = onRemove,
                    modifier = Modifier
                        .height(28.dp)
                        .semantics { contentDescription = "Remover $title" },
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)
                ) { Text("Tirar", color = TextMuted, fontSize = 9.sp, maxLines = 1) }
            }
        }
    }
}
