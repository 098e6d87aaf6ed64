/*
 * Shows a modal bottom sheet where the user picks the camera or the photo album as the image
 * source, under a title the caller supplies as a copy key. The sheet keeps no state of its own.
 * Each row only runs the caller's callback, and nothing here calls onDismiss after a pick. Closing
 * the sheet after a choice is therefore up to the caller.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

/**
 * 选择图片来源（相机 vs 相册）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureChoiceSheet(
    copy: UiCopy,
    titleKey: String,
    onCamera: () -> Unit,
    onAlbum: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls so both options stay reachable on short or landscape screens. The
        // test tags are the handles UI tests use to find the sheet and each option.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
                .testTag("capture-choice-sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // titleKey is looked up in the copy table, so callers pass a key, not display text.
            Text(copy.get(titleKey), style = MaterialTheme.typography.titleLarge)
            ListItem(
                headlineContent = { Text(copy.get("capture.openCamera")) },
                modifier = Modifier
                    .clickable(onClick = onCamera)
                    .testTag("capture-choice-camera"),
            )
            ListItem(
                headlineContent = { Text(copy.get("capture.album")) },
                modifier = Modifier
                    .clickable(onClick = onAlbum)
                    .testTag("capture-choice-album"),
            )
        }
    }
}
