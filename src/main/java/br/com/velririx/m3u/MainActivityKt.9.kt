package br.com.velririx.m3u

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The colour used for the main text, and a composable shelf: a title row with an optional
// "see all" button above a horizontally scrolling list of content.
private val TextMain = Color(0xFFF5F6F7)

@Composable
private fun CatalogShelf(
    title: String,
    cardWidth: Dp,
    count: Int,
    onSeeAll: (() -> Unit)?,
    content: LazyListScope.() -> Unit
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title whatever width the button leaves, so a long title is cut
            // to one ellipsized line instead of pushing the button off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // A null callback hides the button entirely; the title then takes the full row width.
            if (onSeeAll != null) {
                TextButton(
                    onClick = onSeeAll,
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                ) {
                    Text(
                        text = "Ver todas >",
                        color = AccentPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Items come only from the caller's content lambda; an empty lambda leaves just the
        // header.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}
