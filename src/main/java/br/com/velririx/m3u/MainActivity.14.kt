package br.com.velririx.m3u

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Orange = Color(0xFFFF861A)
val TextMain = Color(0xFFF5F6F7)

private fun homeScreenLambda346(
    s: String,
    selectedGroupForSection: MutableState<String?>,
    searchText: MutableState<String>
) {
    homeScreenLambda209(selectedGroupForSection, s)
    homeScreenLambda213(searchText, "Todos")
}

@Composable
private fun homeScreenLambda349(pair: Pair<String, String>) {
    val (list, area) = pair
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            list,
            color = Orange,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            area,
            color = TextMain,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun SemanticsPropertyReceiver.homeScreenLambda352(list: LoadedList) {
    contentDescription = "Trocar lista; lista atual: " + list.name
}

private fun homeScreenLambda355(
    section: Function1<Function0<Unit>, Unit>,
    showProfilesDialog: MutableState<Boolean>
) {
    val block = section
    // The caller decides when the block runs; running it opens the profiles dialog.
    block {
        homeScreenLambda225(showProfilesDialog, true)
    }
}

@Composable
private fun homeScreenLambda361(
    compactRail: Boolean, mediumRail: Boolean, nix: LoadedList) {
    val compactRail2 = compactRail
    val mediumRail2 = mediumRail
    val list = nix
    Column(
        modifier = Modifier.fillMaxSize().padding(if (compactRail2) 6.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly
    ) {
        // Rail width picks the icon size (18, 22 or 28 dp) and, below, the font size (11, 12 or 17
        // sp).
        Canvas(modifier = Modifier.size(if (compactRail2) 18.dp else if (mediumRail2) 22.dp else 28.dp)) {
            val stroke = Stroke(width = 2.dp.toPx())
            // Points are fractions of the canvas size, so the folder scales with it: at 28 dp the
            // top edge runs from about 2.2 dp to 11.8 dp across.
            val folder = Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.28f)
                lineTo(size.width * 0.42f, size.height * 0.28f)
                lineTo(size.width * 0.55f, size.height * 0.43f)
                lineTo(size.width * 0.92f, size.height * 0.43f)
                lineTo(size.width * 0.92f, size.height * 0.85f)
                lineTo(size.width * 0.08f, size.height * 0.85f)
                close()
            }
            drawPath(folder, Orange, style = stroke)
        }
        Text(
            list.name,
            color = TextMain,
            fontSize = (if (compactRail2) 11 else if (mediumRail2) 12 else 17).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun homeScreenLambda363(
    selectedGroupForSection: MutableState<String?>,
    searchText: MutableState<String>,
    showSearchText: MutableState<Boolean>
) {
    homeScreenLambda209(selectedGroupForSection, null)
    homeScreenLambda213(searchText, "Todos")
    homeScreenLambda216(showSearchText, false)
}

// Locked groups ask for the PIN first; the others are selected right away.
private fun homeScreenLambda365(
    locked: Boolean,
    group: String,
    pendingGroupAfterPin: MutableState<String>,
    pendingSearchAfterPin: MutableState<String>,
    pinInput: MutableState<String>,
    showPinForPendingGroup: MutableState<Boolean>,
    searchText: MutableState<String>
) {
    // A locked group is not written to searchText here; it is passed to the PIN flow as the
    // pending group.
    if (locked) {
        homeScreenPinFor(pendingGroupAfterPin, pendingSearchAfterPin, pinInput, showPinForPendingGroup, group)
    } else {
        homeScreenLambda213(searchText, group)
    }
}

@Composable
private fun homeScreenLambda367(
    locked: Boolean, text: String, group: String, compactRail: Boolean, selectedGroup: MutableState<String>) {
    Text(
        if (locked) "$text \uD83D\uDD12" else text,
        color = if (homeScreenLambda212(selectedGroup) == group) Color.Black else TextMain,
        fontSize = if (compactRail) 10.sp else 14.sp,
        fontWeight = if (homeScreenLambda212(selectedGroup) == group) FontWeight.Bold else FontWeight.Normal,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp)
    )
}

private fun homeScreenLambda370(
    searchText: MutableState<String>,
    query: String
) {
    homeScreenLambda237(searchText, query)
}

@Composable
private fun homeScreenLambda372(selectedGroupForSection: MutableState<String?>) {
    // The !! throws NullPointerException when no section is selected, so this label must only be
    // composed while selectedGroupForSection holds a value.
    val section = sectionLabel(homeScreenLambda208(selectedGroupForSection)!!)
    Text(
        "Pesquisar em $section",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

private fun homeScreenLambda373(
    section: String,
    pendingGroupAfterPin: MutableState<String>,
    pendingSearchAfterPin: MutableState<String>,
    pinInput: MutableState<String>,
    showPinForPendingGroup: MutableState<Boolean>
) {
    // The section goes through the same PIN flow as a locked group, so nothing changes until the
    // PIN step.
    homeScreenPinFor(pendingGroupAfterPin, pendingSearchAfterPin, pinInput, showPinForPendingGroup, section)
}
