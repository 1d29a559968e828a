/*
 * Renders one selected member as a rounded, accent-tinted chip in a lazy list. It reads the JID at
 * the given index and shows a display name taken from the selectable contacts. Tapping the chip
 * removes that JID from the shared snapshot list, so anything reading that list recomposes.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

@Composable
private fun LazyItemScope.MemberItemContent(
    items: List<String>,
    index: Int,
    allSelectableContacts: List<Pair<String, String>>,
    themeConfig: ColorThemeConfig,
    selectedMembers: SnapshotStateList<String>,
) {

    val jid = items[index]

    // Uses the first contact whose second element equals the JID. When none matches, it falls back
    // to the text before the first "@", so "alice@host" shows as "alice", and a JID with no "@" is
    // shown whole.
    val name = allSelectableContacts.find {
        it.second == jid
    }?.first ?: jid.substringBefore("@")

    // Tapping the chip drops the member from the selection
    val onRemove: () -> Unit = remember(jid) {
        { selectedMembers.remove(jid) }
    }

    // Clipping comes before background and clickable, so both the tint and the touch ripple follow
    // the rounded shape.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(themeConfig.accent.copy(alpha = 0.15f))
            .clickable(onClick = onRemove)
            .padding(
                horizontal = 8.dp,
                vertical = 4.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        Text(
            text = name,
            color = themeConfig.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )

        Spacer(Modifier.width(4.dp))

        Text(
            text = "✕",
            color = themeConfig.text.copy(alpha = 0.6f),
            fontSize = 11.sp,
        )

    }

}
