package cn.pririvo.aitutor.models

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.ModelConfig

/** Test tag of the model chip. */
const val MODEL_CHIP_TAG = "learning-model-chip"

/** Runs of non-alphanumeric characters, used to cut a model id into words. */
private val NOT_ALNUM = Regex("[^A-Za-z0-9]+")

/**
 * For example, "high" becomes "model.level.high".
 */
fun modelLevelKey(level: String): String = "model.level.$level"

/** A level's display name. Levels without a copy entry fall back to the raw value. */
fun levelDisplayName(
    copy: UiCopy,
    level: String,
): String {
    val key = modelLevelKey(level)
    val resolved = copy.get(key)
    // copy.get runs first, but a key listed in copy.missing shows the raw level instead, so "high"
    // without an entry shows "high".
    return if (key in copy.missing) level else resolved
}

/**
 * The chip label: the "none" text without a model, the probing text while probing, otherwise the
 * model id, together with the level's display name when a level is set.
 */
fun modelChipLabel(
    copy: UiCopy,
    model: ModelConfig?,
    level: String?,
    probing: Boolean,
): String {
    if (model == null) return copy.get("model.chip.none")
    // Probing takes precedence over the model and level.
    if (probing) return copy.get("model.probing")
    // A blank level counts as no level.
    if (level.isNullOrBlank()) return model.modelId
    return copy.format("model.chip.withLevel", "name" to model.modelId, "level" to levelDisplayName(copy, level))
}

/**
 * The abbreviation the chip paints: the upper-cased first character of the first alphanumeric word,
 * followed by that of the last word when there are at least two. Ids without any alphanumeric word
 * give `?`.
 */
fun modelChipAbbreviation(modelId: String): String {
    // Empty strings are filtered out because split leaves them at leading or trailing separators,
    // and first() would throw on one. "gpt-4o-mini" gives GM, "claude" gives C, "--" gives ?.
    val words = modelId.split(NOT_ALNUM).filter(String::isNotEmpty)
    val first = words.firstOrNull() ?: return "?"
    val firstMark = first.first().uppercaseChar()
    val lastMark = if (words.size < 2) null else words.last().first().uppercaseChar()
    return if (lastMark != null) {
        "$firstMark$lastMark"
    } else {
        firstMark.toString()
    }
}

/**
 * The visible chip text: the abbreviation of [modelId] (with the level, when set) for a selected
 * model that is not being probed and has a model id; otherwise the same text as [modelChipLabel].
 */
fun modelChipText(
    copy: UiCopy,
    model: ModelConfig?,
    level: String?,
    probing: Boolean,
    modelId: String?,
): String {
    // The label is always built because it is the fallback for a missing model, for probing, and
    // for a blank modelId.
    val label = modelChipLabel(copy, model, level, probing)
    val mark =
        if (model == null || probing) {
            label
        } else if (modelId.isNullOrBlank()) {
            // No model id to abbreviate: keep the label.
            label
        } else {
            if (level.isNullOrBlank()) {
                modelChipAbbreviation(modelId)
            } else {
                copy.format("model.chip.withLevel", "name" to modelChipAbbreviation(modelId), "level" to levelDisplayName(copy, level))
            }
        }
    return mark
}

/**
 * The full, unabbreviated name: [modelId] (with the level, when set) for a selected model with a
 * model id, otherwise the "none" text.
 */
fun modelChipFullName(
    copy: UiCopy,
    model: ModelConfig?,
    level: String?,
    modelId: String?,
): String {
    // Unlike modelChipLabel, probing is not considered here, so the full name stays available
    // while probing.
    if (model == null || modelId.isNullOrBlank()) return copy.get("model.chip.none")
    return if (level.isNullOrBlank()) {
        modelId
    } else {
        copy.format("model.chip.withLevel", "name" to modelId, "level" to levelDisplayName(copy, level))
    }
}

/**
 * The chip: an `AssistChip` showing [label] on a single ellipsized line, at most 160dp wide, with
 * [accessibleName] as its content description.
 */
@Composable
fun ModelChip(
    label: String,
    accessibleName: String,
    onClick: () -> Unit,
) {
    // The visible label may be abbreviated or ellipsized at 160dp, so accessibleName carries the
    // text for accessibility.
    AssistChip(
        onClick = onClick,
        label = {
            Text(text = label, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        },
        modifier =
            Modifier
                .testTag(MODEL_CHIP_TAG)
                .widthIn(max = 160.dp)
                .semantics { contentDescription = accessibleName },
    )
}
