package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.AssetRef

/**
 * The RowScope receiver lets this be called directly inside a button's content.
 */
@Composable
private fun RowScope.discussionRetryLabel(
    copy: UiCopy,
    state: LearningUiState,
) {
    // A stopped photo discussion gets a continue label; otherwise the same button reads as a photo
    // retry.
    Text(
        copy.get(
            if (state.photoStopped) {
                "chat.interrupted.continue"
            } else {
                "chat.photo.retry"
            },
        ),
    )
}

@Composable
private fun ExportPreview(
    copy: UiCopy,
    state: LearningUiState,
    model: LearningViewModel,
    onExport: (AssetRef) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("chat-export-preview"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        HorizontalDivider()
        Text(copy.get("chat.export.section"), style = MaterialTheme.typography.titleMedium)
        if (state.completeExportPending) {
            Text(copy.get("chat.export.pending"))
        }
        // The empty notice is hidden while a complete export is pending, so "none" and "pending"
        // never show together.
        if (state.exports.isEmpty() && !state.completeExportPending) {
            Text(copy.get("chat.export.none"))
        }
        // Each entry's test tag embeds snapshotId, so duplicate ids give duplicate tags.
        state.exports.forEach { export ->
            Column(
                modifier = Modifier
                    .testTag("export-${export.snapshotId}"),
            ) {
                Text(export.title, style = MaterialTheme.typography.titleSmall)
                Text(export.status)
                if (export.failed) {
                    // Retry is offered only for failed exports and, like refresh, is disabled
                    // while busy.
                    TextButton(
                        onClick = { model.retryExport(export.snapshotId) },
                        enabled = !state.busy,
                    ) {
                        exportPreviewRetryLabel(copy, export)
                    }
                }
                // An asset button appears whenever an asset exists, even on a failed entry, and
                // stays enabled while busy because it only passes the asset to onExport.
                export.asset?.let { asset ->
                    TextButton(
                        onClick = { onExport(asset) },
                    ) {
                        exportPreviewAssetLabel(copy, export)
                    }
                }
            }
        }
        TextButton(
            onClick = { model.refresh() },
            enabled = !state.busy,
        ) {
            Text(copy.get("chat.export.refresh"))
        }
    }
}
