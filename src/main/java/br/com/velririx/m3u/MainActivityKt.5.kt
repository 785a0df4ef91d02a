package br.com.velririx.m3u

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Part of the MainActivityKt class: the home screen content list and the playlist
// picker section, with its empty message, refresh control and radio rows.
// Members used here but declared in other parts:
//   private fun setPlaylistPickerVisible(state: MutableState<Boolean>, value: Boolean)
//   fun currentQuery(state: MutableState<String>): String
//   fun selectPlaylistOption(option: PlaylistOption, list: LoadedList, function: (() -> Unit) -> Unit, state: MutableState<Boolean>)
//   fun selectPlaylistOptionFromRadio(option: PlaylistOption, list: LoadedList, function: (() -> Unit) -> Unit, state: MutableState<Boolean>)
internal val Orange = Color(0xFFFF861A)
internal val TextMain = Color(0xFFF5F6F7)
internal val TextMuted = Color(0xFFA3ABB5)

private fun LazyListScope.playlistItems(
    playlists: SnapshotStateList<SavedPlaylist>,
    loading: MutableState<Boolean>,
    searching: Boolean,
    query: MutableState<String>,
    rowState: MutableState<*>,
    rowLabel: String,
    onSearch: (String) -> Unit,
    showUpdated: MutableState<Boolean>,
    updateStatus: MutableState<String?>,
    updateElapsed: MutableState<Int>,
    rowExtraState: MutableState<*>,
    hasPlaylist: Boolean,
    previewPlaylist: MutableState<SavedPlaylist?>,
    contentRows: MutableState<SnapshotStateList<ListedContent>>,
    deviceIdentity: DeviceIdentity,
    initialMac: String
) {
    // The empty message waits until loading ends, so "nothing found" never shows while results may
    // still arrive.
    if (playlists.isEmpty() && !loading.value) {
        item { EmptyPlaylistsMessage(searching, query) }
    }
    items(playlists) { item ->
        PlaylistContentRow(
            item,
            rowState,
            rowLabel,
            onSearch,
            showUpdated,
            updateStatus,
            updateElapsed,
            rowExtraState,
            hasPlaylist,
            previewPlaylist,
            contentRows,
            deviceIdentity,
            initialMac
        )
    }
    // The spinner goes after any rows already shown, so the rows stay visible while more load.
    if (loading.value) item { CircularProgressIndicator(color = Orange, modifier = Modifier.padding(16.dp)) }
}

@Composable
private fun EmptyPlaylistsMessage(searching: Boolean, query: MutableState<String>) {
    // The favorites hint needs both the searching flag and a blank query. A non-blank query always
    // gets the generic message.
    val text = if (searching && currentQuery(query).isBlank()) {
        "Ainda não há favoritos nesta pasta. Toque na estrela de um conteúdo para adicioná-lo."
    } else {
        "Nenhum conteúdo encontrado."
    }
    Text(text, color = TextMuted, modifier = Modifier.padding(16.dp))
}

internal fun dismissPlaylistPicker(state: MutableState<Boolean>) {
    setPlaylistPickerVisible(state, false)
}

@Composable
fun PlaylistPickerContent(
    list: LoadedList,
    onRefresh: (() -> Unit) -> Unit,
    loading: Boolean,
    onSelect: (() -> Unit) -> Unit,
    pickerVisible: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Zero or one option both count as "no other list", so the refresh control appears only
        // then. Any single option is still listed below as a radio row.
        if (list.availablePlaylists.size <= 1) {
            Text(
                "Não há outra lista vinculada a este MAC ainda. Adicione uma lista no painel e sincronize as opções para consultá-la aqui.",
                color = TextMuted,
                fontSize = 13.sp
            )
            // Disabled while loading so a second refresh cannot start before the first returns.
            // The refresh gets an empty completion, so nothing else runs after it.
            TextButton(
                enabled = !loading,
                onClick = { onRefresh {} }
            ) {
                Text(if (loading) "Consultando painel…" else "Atualizar opções do painel", color = Orange)
            }
        } else {
            Text("Escolha a lista que este app vai carregar:", color = TextMuted, fontSize = 13.sp)
        }
        // These rows are drawn in both branches above, so an empty list leaves only the message
        // and the refresh control.
        list.availablePlaylists.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { selectPlaylistOption(item, list, onSelect, pickerVisible) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The selection is matched by id, so a row shows as selected only if its id equals
                // the list's selectedPlaylistId.
                RadioButton(
                    selected = item.id == list.selectedPlaylistId,
                    onClick = { selectPlaylistOptionFromRadio(item, list, onSelect, pickerVisible) },
                    colors = RadioButtonDefaults.colors(selectedColor = Orange)
                )
                Text(item.name, color = TextMain, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
