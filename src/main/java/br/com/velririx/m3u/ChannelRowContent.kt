/*
 * Draws one channel row: artwork, title, group label, an adult badge, a favourite heart button
 * and, on wider screens, a watch label. Clicking the heart runs the lambda built by
 * ToggleFavoriteAction. It either adds or removes the channel URL in favoriteUrls and saves the
 * set through identity, or, for a locked adult channel, fills the PIN dialog state and opens the
 * dialog. All MutableState holders are owned by the caller and written in place.
 */
package br.com.velririx.m3u

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ChannelRowContent(
    compactPhone: Boolean,
    channel: Channel,
    adultUnlocked: MutableState<Boolean>,
    filter: String,
    favoriteUrls: MutableState<Set<String>>,
    section: MutableState<String>,
    identity: DeviceIdentity,
    playlistKey: String,
    pendingAdultGroup: MutableState<String?>,
    pin: MutableState<String>,
    pinError: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
) {
    Row(modifier = Modifier.padding(if (compactPhone) 9.dp else 15.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        ContentArtwork(channel, compactPhone)
        // Weight 1f gives the text column all width left after the fixed-size trailing items, so
        // long titles are ellipsized instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f).padding(start = 9.dp)) {
            Text(maxLines = 2, overflow = TextOverflow.Ellipsis, text = channel.title, color = TextMain, fontWeight = FontWeight.SemiBold)
            Text(maxLines = 1, overflow = TextOverflow.Ellipsis, text = displayGroupLabel(channel.group), color = TextMuted, fontSize = 11.sp)
        }
        // The badge only marks the row; the PIN check happens in the click action.
        if (channel.isAdult) {
            Text(modifier = Modifier.padding(start = 5.dp), text = "18+ \uD83D\uDD12", color = Orange, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        // Plain values such as filter and playlistKey are keys, so the click lambda is rebuilt
        // when they change. State holders are read through .value at click time and so always see
        // current contents.
        val toggleFavoriteAction = remember(channel, adultUnlocked, filter, favoriteUrls, section, identity, playlistKey) {
            ToggleFavoriteAction(channel, adultUnlocked, filter, favoriteUrls, section, identity, playlistKey, pendingAdultGroup, pin, pinError, showPinDialog)
        }
        // The lambda reads favoriteUrls.value when semantics are computed, so the spoken label
        // follows the current set even though it is keyed on the holder.
        val favoriteSemantics: SemanticsPropertyReceiver.() -> Unit = remember(favoriteUrls, channel) {
            {
                val isFavorite = favoriteUrls.value.contains(channel.url)
                contentDescription = if (isFavorite) "Remover de favoritos" else "Adicionar aos favoritos"
                role = Role.Button
            }
        }
        IconButton(modifier = Modifier.size(38.dp).semantics(properties = favoriteSemantics), onClick = toggleFavoriteAction) {
            // Reading the state here recomposes the icon when the set changes. A URL in the set
            // shows the orange filled heart.
            val isFavorite = favoriteUrls.value.contains(channel.url)
            Text(text = if (isFavorite) "\u2665" else "\u2661", color = if (isFavorite) Orange else TextMuted)
        }
        // Compact phones drop this label to save width.
        if (!compactPhone) {
            Text(text = "ASSISTIR", color = Orange, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}
