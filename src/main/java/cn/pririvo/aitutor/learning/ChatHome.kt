package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.navigation.ChromeSpec
import cn.pririvo.aitutor.profile.gradeDottedName
import cn.pririvo.aitutor.skill.api.Stage

/** Test anchors for the returning home. */
const val CHAT_HERO_TAG = "chat-hero"
/**
 * This tag is also the resume entry's tag, so the test anchor and the entry identity stay the same
 * value.
 */
const val QUICK_RESUME_TAG = "quick-resume"

/**
 * Chrome for the home chat state: title + dotted grade name below.
 * Pure over copy.
 */
fun chatHomeChrome(copy: UiCopy, stage: Stage, grade: Int): ChromeSpec =
    ChromeSpec(
        title = copy.get("chat.title"),
        // profile.gradeDottedName owns the grade-number → dotted-Chinese mapping.
        subtitle = gradeDottedName(copy, stage, grade),
    )

/**
 * The home's quick row: only the resume entry, present only while there is a
 * last task to resume. Pure over copy + `hasHistory`; tag → action wiring
 * happens at the tap site (which owns the resume callback).
 */
internal fun quickEntries(copy: UiCopy, hasHistory: Boolean): List<QuickEntry> = buildList {
    // No history gives an empty list, so the home shows the hero alone with no quick row.
    if (hasHistory) add(QuickEntry(QUICK_RESUME_TAG, copy.get("chat.quick.resume")))
}

/**
 * The empty-input home: a brand hero — centred mark + hero title — and the
 * quick-resume cards. Tapping the resume card calls [onResumeLast] with
 * [lastTaskId].
 */
@Composable
internal fun ChatHome(
    onResumeLast: (taskId: String) -> Unit,
    lastTaskId: String?,
    copy: UiCopy,
    modifier: Modifier = Modifier,
) {
    // One source for the quick strip: visible cards and their tags are the same list.
    val entries = quickEntries(copy, lastTaskId != null)
    // Padding comes after verticalScroll, so it insets the scrolled content and scrolls with it
    // rather than shrinking the viewport.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().testTag(CHAT_HERO_TAG),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 56dp size with CircleShape makes the card a round badge, and the brand
            // mark is centred inside it.
            Card(modifier = Modifier.size(56.dp), shape = CircleShape) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Text(copy.get("common.brand.mark"), style = MaterialTheme.typography.headlineSmall)
                }
            }
            Text(copy.get("chat.hero.title"), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        }
        // Each entry gets its own row. With at most one entry, at most one row is drawn.
        entries.forEach { entry ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Half the row each: the card takes one half, a spacer the other.
                val action = remember(onResumeLast, lastTaskId) {
                    { if (lastTaskId != null) onResumeLast(lastTaskId) }
                }
                // A card exists only while lastTaskId is non-null, so the action's null check
                // never swallows a visible tap. The check narrows lastTaskId to String for
                // onResumeLast.
                QuickCard(entry, Modifier.weight(1f), action)
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * selectable with selected = false always reports the card as unselected. Together with
 * Role.Button, this exposes it to accessibility as a plain button.
 */
@Composable
private fun QuickCard(entry: QuickEntry, modifier: Modifier, onClick: () -> Unit) {
    // heightIn keeps the tap target; the entry's tag is the test anchor.
    Card(
        modifier = modifier.heightIn(min = 48.dp).selectable(selected = false, role = Role.Button, onClick = onClick).testTag(entry.tag),
    ) {
        // fillMaxWidth lets the centred label span the whole card width.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(entry.label, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Pure gate for the home: shown only when the screen declares chrome, the
 * host is present and no task is open.
 */
internal fun showsChatHome(declareChrome: Boolean, hostPresent: Boolean, taskId: String?): Boolean =
    declareChrome && hostPresent && taskId == null
