package br.com.velririx.m3u

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

@Composable
private fun pairRow(content: Pair<String, String>, tv: Boolean) {
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first value has no line limit, so a long one leaves less width for the second, which
        // ends in an ellipsis.
        Text(
            content.first,
            color = Orange,
            fontSize = if (tv) 32.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 9.dp)
        )
        Text(
            content.second,
            color = TextMain,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = if (tv) 19.sp else 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Hands the caller an action that raises the given flag once it decides to run it.
private fun requestWithFlag(
    action: (() -> Unit) -> Unit,
    flag: MutableState<Boolean>
) {
    // Only the callback is handed over; the flag stays false until the action invokes it, and
    // nothing here ever sets it back to false.
    action { flag.value = true }
}

@Composable
private fun RowScope.textButtonLabel(list: LoadedList) {
    Text(
        text = list.name,
        color = Orange,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun promoBannerContent(
    banner: PromoBanner,
    tv: Boolean
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = banner.url,
            contentDescription = banner.title.ifBlank { "Banner promocional Acme" },
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
        )
        // A blank title draws no overlay; the image then uses the fixed description above.
        if (banner.title.isNotBlank()) {
            Text(
                banner.title,
                color = TextMain,
                fontSize = if (tv) 20.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
                    .background(
                        color = Bg.copy(alpha = 0.78f),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

private fun selectCategory(
    category: String,
    selectedCategory: MutableState<String>,
    subcategory: MutableState<String>
) {
    selectedCategory.value = category
    subcategory.value = "Todos"
}

@Composable
private fun pairColumn(content: Pair<String, String>) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 3.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            content.first,
            color = Orange,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            content.second,
            color = TextMain,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private val Bg = Color(0xFF111315)
internal val Orange = Color(0xFFFF861A)
internal val TextMain = Color(0xFFF5F6F7)
