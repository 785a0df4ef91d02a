/*
 * Adds one rounded, bordered card per channel to a lazy list. Tapping a card goes through
 * onChannelClick, which either hands the channel to onSelect or opens the PIN dialog by writing to
 * shared MutableState holders. The same holders are also given to ChannelRowContent, so the list,
 * the row content and the dialog all read and write one state.
 */
package br.com.velririx.m3u

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One clickable card per channel in the home screen list.
internal fun LazyListScope.homeScreenChannelItems(
    items: List<Channel>,
    adultUnlocked: MutableState<Boolean>,
    filter: String,
    onSelect: (Channel) -> Unit,
    pendingAdultGroup: MutableState<String?>,
    pin: MutableState<String>,
    pinError: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    compactPhone: Boolean,
    favoriteUrls: MutableState<Set<String>>,
    section: MutableState<String>,
    identity: DeviceIdentity,
    playlistKey: String
) {
    items(items) { channel ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(channel, adultUnlocked, filter, onSelect) {
                        {
                            // The lambda is cached by remember, keyed on channel, the
                            // adultUnlocked holder, filter and onSelect. The holder is a key
                            // rather than its value, so unlocking does not rebuild the lambda, and
                            // adultUnlocked.value is read at click time instead.
                            onChannelClick(
                                channel,
                                filter,
                                onSelect,
                                adultUnlocked,
                                pendingAdultGroup,
                                pin,
                                pinError,
                                showPinDialog
                            )
                        }
                    }
                ),
            shape = RoundedCornerShape(12.dp),
            color = Panel,
            border = BorderStroke(1.dp, Border)
        ) {
            ChannelRowContent(
                compactPhone,
                channel,
                adultUnlocked,
                filter,
                favoriteUrls,
                section,
                identity,
                playlistKey,
                pendingAdultGroup,
                pin,
                pinError,
                showPinDialog
            )
        }
    }
}

// Non-adult channels, and adult ones once adultUnlocked is true, open directly; others ask for the PIN.
private fun onChannelClick(
    channel: Channel,
    filter: String,
    onSelect: (Channel) -> Unit,
    adultUnlocked: MutableState<Boolean>,
    pendingAdultGroup: MutableState<String?>,
    pin: MutableState<String>,
    pinError: MutableState<String?>,
    showPinDialog: MutableState<Boolean>
) {
    if (!channel.isAdult || adultUnlocked.value) {
        onSelect(channel)
    } else {
        // Before the dialog opens, the channel's group is stored and any earlier PIN entry and
        // error are cleared, so the dialog opens empty for this group.
        pendingAdultGroup.value = channel.group
        pin.value = ""
        pinError.value = null
        showPinDialog.value = true
    }
}
