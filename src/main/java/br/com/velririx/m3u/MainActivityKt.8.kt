package br.com.velririx.m3u

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Orange = Color(0xFFFF861A)
private val TextMain = Color(0xFFF5F6F7)
private val TextMuted = Color(0xFFA3ABB5)

private fun LazyListScope.movieShelfContent(
    list: List<Channel>,
    spacing: Dp,
    onSelect: (Channel) -> Unit
) {
    items(
count = list.size,
key = { index -> movieKey(list[index]) }
) { index ->
        val movie = list[index]
        // End padding sits inside the fixed width, so the gap between cards comes out of
        // ShelfCardWidth rather than widening the slot.
        Box(
Modifier.width(Dimens.ShelfCardWidth).padding(end = spacing)
        ) {
// Shelf cards never show a selected state.
ChannelShelfItem(
        channel = movie,
        selected = false,
        usePicture = true,
        onClick = { onSelect(movie) },
        cardWidth = Dimens.ShelfCardWidth
)
        }
    }
}

private fun LazyListScope.seriesShelfContent(
    list: List<SeriesEntry>,
    spacing: Dp,
    onSelect: (SeriesEntry) -> Unit
) {
    items(
count = list.size,
key = { index -> seriesKey(list[index]) }
) { index ->
        val series = list[index]
        Box(
Modifier.width(Dimens.ShelfCardWidth).padding(end = spacing)
        ) {
SeriesShelfItem(
        series = series,
        selected = false,
        onClick = { onSelect(series) },
        cardWidth = Dimens.ShelfCardWidth
)
        }
    }
}

/**
 * Lazy list keys must be unique within a shelf, so each group and title pair may appear only once;
 * the prefix keeps movie and series keys apart.
 */
private fun movieKey(channel: Channel): String =
    "movie:${channel.group}:${channel.title}"

private fun onMoviesClick(onSelect: (String) -> Unit) {
    onSelect("movies")
}

private fun seriesKey(series: SeriesEntry): String =
    "series:${series.group}:${series.name}"

private fun onSeriesClick(onSelect: (String) -> Unit) {
    onSelect("series")
}

@Composable
private fun CatalogNavButton(
    icon: String,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // When enabled is false the button ignores clicks but still renders.
    val buttonModifier = Modifier
.fillMaxWidth()
.height(42.dp)
.clickable(enabled = enabled, onClick = onClick)
    val backgroundColor = if (selected) Color(0xFF2B211A) else Color.Transparent
    Surface(
modifier = buttonModifier,
shape = RoundedCornerShape(8.dp),
color = backgroundColor
    ) {
Row(
        modifier = Modifier
.fillMaxSize()
.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
) {
        Text(
text = icon,
modifier = Modifier.width(25.dp),
color = if (!selected && enabled) TextMuted else Orange.copy(alpha = 0.65f),
fontSize = 19.sp
)
        Text(
text = label,
color = if (selected) TextMain else TextMuted,
fontSize = 12.sp,
fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
maxLines = 1,
overflow = TextOverflow.Ellipsis
)
    }
    }
}

@Composable
private fun LazyItemScope.seriesShelf(
    spacing: Dp,
    list: List<SeriesEntry>,
    onSelect: (String) -> Unit,
    onSeriesSelect: (SeriesEntry) -> Unit
) {
    val onSeries = remember(onSelect) { { onSeriesClick(onSelect) } }
    // The lambda is rebuilt only when the list, spacing or callback changes, so CatalogShelf gets
    // the same instance across recompositions.
    val onSeriesContent = remember<LazyListScope.() -> Unit>(list, spacing, onSeriesSelect) {
        { seriesShelfContent(list, spacing, onSeriesSelect) }
    }
    CatalogShelf(
title = "Séries adicionadas recentemente",
spacing = spacing,
count = list.size,
onSeeAll = onSeries,
content = onSeriesContent
    )
}
