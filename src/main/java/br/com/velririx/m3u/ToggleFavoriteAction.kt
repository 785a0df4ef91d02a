package br.com.velririx.m3u

import androidx.compose.runtime.MutableState

/**
 * Non-adult channels, and adult ones once adultUnlocked is true, toggle their favourite directly.
 */
internal fun ToggleFavoriteAction(channel: Channel, adultUnlocked: MutableState<Boolean>, filter: String, favoriteUrls: MutableState<Set<String>>, section: MutableState<String>, identity: DeviceIdentity, playlistKey: String, pendingAdultGroup: MutableState<String?>, pin: MutableState<String>, pinError: MutableState<String?>, showPinDialog: MutableState<Boolean>): () -> Unit = {
    if (channel.isAdult) {
        if (adultUnlocked.value) {
            toggleFavorite(channel, filter, favoriteUrls, section, identity, playlistKey)
        } else {
            // Adult channels ask for the PIN until they are unlocked
            pendingAdultGroup.value = channel.group
            // Each prompt starts with an empty PIN and no earlier error.
            pin.value = ""
            pinError.value = null
            showPinDialog.value = true
        }
    } else {
        toggleFavorite(channel, filter, favoriteUrls, section, identity, playlistKey)
    }
}

internal fun SelectChannel(onSelect: (Channel) -> Unit, channel: Channel): () -> Unit = {
    onSelect(channel)
}

// The heart of a channel row: adds the channel to the section's favourites or takes it out.
private fun toggleFavorite(
    channel: Channel,
    filter: String,
    favoriteUrls: MutableState<Set<String>>,
    section: MutableState<String>,
    identity: DeviceIdentity,
    playlistKey: String
) {
    favoriteUrls.value = if (channel.url in favoriteUrls.value) favoriteUrls.value - channel.url else favoriteUrls.value + channel.url
    identity.saveFavorites(playlistKey, section.value, favoriteUrls.value)
}
