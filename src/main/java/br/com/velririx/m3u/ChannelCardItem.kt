package br.com.velririx.m3u

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Renders one lazy-list cell from the channel at the given index; every channel gets the fixed
 * "FILME" badge.
 */
private class ChannelCardItem(
    private val items: List<Channel>,
    private val cardWidth: Dp,
    private val onSelect: (Channel) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val channel = items[index]
        CatalogPosterCard(
            title = channel.title,
            subtitle = channel.group,
            logo = channel.logo,
            badge = "FILME",
            cardWidth = cardWidth,
            onClick = { onSelect(channel) },
        )
    }
}
