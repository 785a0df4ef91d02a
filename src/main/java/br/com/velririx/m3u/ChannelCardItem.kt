package br.com.velririx.m3u

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Renders one poster card for the channel; every channel gets the fixed "FILME" badge.
 */
@Composable
internal fun PosterCard(
    channel: Channel,
    cardWidth: Dp,
    onSelect: (Channel) -> Unit,
) {
    CatalogPosterCard(
        title = channel.title,
        subtitle = channel.group,
        logo = channel.logo,
        badge = "FILME",
        width = cardWidth,
        onClick = { onSelect(channel) },
    )
}
