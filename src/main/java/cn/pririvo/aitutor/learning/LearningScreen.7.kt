package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.ui.UiIcons

@Composable
private fun RowScope.exportRetryLabel(
    copy: UiCopy,
    export: LearningExport
) {
    // The RowScope receiver means this label can only be placed inside a Row. The export title
    // fills the "name" placeholder.
    Text(copy.format("chat.export.retry", "name" to export.title))
}

@Composable
private fun RowScope.exportViewLabel(
    copy: UiCopy,
    export: LearningExport
) {
    Text(copy.format("chat.export.view", "name" to export.title))
}

// True when the window's container height is below 500dp.
@Composable
private fun compactLearningWindow(): Boolean {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    // containerSize is in pixels, so it is converted with the current density before comparing.
    // For example, 1200 px at density 3.0 is 400dp, which counts as compact.
    return with(density) { windowInfo.containerSize.height.toDp() < 500.dp }
}

@Composable
private fun KnowledgeCard(
    copy: UiCopy,
    list: List<KnowledgePoint>
) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("knowledge-card"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The icon is decorative, so it has no content description, and the title text
                // beside it carries the meaning for screen readers.
                Icon(UiIcons.check, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
                Text(copy.get("chat.knowledge.title"), color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.titleMedium)
            }
            // An empty list leaves only the title row in the card.
            list.forEach { Text(it.name) }
        }
    }
}

@Composable
private fun PracticeCard(
    copy: UiCopy,
    count: Int,
    enabled: Boolean,
    onStart: () -> Unit
) {
    val dashed = MaterialTheme.colorScheme
    // A transparent container leaves the dashed outline as the card's only visible edge.
    Card(
        modifier = Modifier.fillMaxWidth().dashedOutline(dashed.outline).testTag("practice-card"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) { practiceCardContent(copy, count, onStart, enabled) }
}
