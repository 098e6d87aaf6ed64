package cn.pririvo.aitutor.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Used when there is no initial context, or when it names a system outside SCHOOL_SYSTEMS.
 */
private const val DEFAULT_SCHOOL_SYSTEM = "SIX_THREE"
private const val ONBOARDING_PADDING_DP = 16
/**
 * Must contain DEFAULT_SCHOOL_SYSTEM, since preservedSchoolSystem falls back to it for a missing
 * or unknown value.
 */
private val SCHOOL_SYSTEMS = setOf("SIX_THREE", "FIVE_FOUR")

/**
 * The school system a context carries, if it names one this form offers; else the
 * default. A persisted context can carry a value the form does not offer, so the
 * raw string is kept only when it is a real option.
 */
internal fun preservedSchoolSystem(initial: LearnerContext?): String =
    initial?.schoolSystem?.takeIf { it in SCHOOL_SYSTEMS } ?: DEFAULT_SCHOOL_SYSTEM

/**
 * The grade a context carries, when that grade exists in the context's stage under
 * the kept school system; else null.
 */
internal fun preservedGrade(initial: LearnerContext?, schoolSystem: String): Int? =
    initial?.grade?.takeIf {
        // The grade must fall within 1..gradeCount for this stage and system. With a count of 6,
        // grades 1 through 6 are kept and 7 gives null, so the user must pick again. initial is
        // non-null here because initial?.grade was.
        it in 1..ProfileRepository.gradeCount(initial.stage, schoolSystem)
    }

/**
 * The first-run onboarding page: collects the minimal learner context — stage and
 * grade — then saves it through [onSave]. While saving, every control is disabled.
 *
 * The collaborating-subject groups and the calibration notes start empty.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnboardingScreen(
    /**
     * Present when editing an existing profile rather than onboarding: preselects the
     * stage and grade and shows the edit title. Absent on first run (a blank form).
     */
    initial: LearnerContext? = null,
    /** Offered only when editing: leave the form without saving. */
    onCancel: (() -> Unit)? = null,
    onSave: suspend (LearnerContext) -> Unit,
) {
    // Scoped to this composition, so leaving the page cancels a running save.
    val scope = rememberCoroutineScope()
    // Locks every control while a save is running.
    val saving = remember { mutableStateOf(false) }
    val copy = LocalUiCopy.current
    ScreenChrome(title = null)

    // The form has no school-system control, so the initial one is kept.
    val schoolSystem = preservedSchoolSystem(initial)

    // Stage and grade survive rotation and process death.
    var stageName by rememberSaveable { mutableStateOf(initial?.stage?.name) }
    // The initializer runs only on first composition or when there is no saved state. A later
    // change to initial does not reset the chosen grade.
    var grade by rememberSaveable {
        mutableStateOf(preservedGrade(initial, schoolSystem))
    }
    // The last save's failure, as a copy-table key.
    var errorKey by remember { mutableStateOf<String?>(null) }

    // Stage is held as its enum name so the saved state is a plain string. valueOf throws if a
    // restored name no longer matches a Stage entry.
    val stage = stageName?.let(Stage::valueOf)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(ONBOARDING_PADDING_DP.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Brand keymark + app name.
        Row(
            modifier = Modifier.testTag("onboarding-brand"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = copy.get("common.brand.mark"),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // Only an edit shows this title. First-run onboarding shows the brand row alone.
        if (initial != null) {
            Text(
                text = copy.get("onboarding.title.edit"),
                modifier = Modifier.testTag("onboarding-title"),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = copy.get("onboarding.stage.title"),
                style = MaterialTheme.typography.titleSmall,
            )
            FlowRow(
                modifier = Modifier.testTag("onboarding-stage"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (candidate in Stage.entries) {
                    // Reselecting the current stage keeps the chosen grade;
                    // a new stage clears it.
                    FilterChip(
                        selected = stage == candidate,
                        onClick = {
                            if (stage != candidate) {
                                stageName = candidate.name
                                grade = null
                            }
                        },
                        label = { Text(stageLabel(copy, candidate)) },
                        enabled = !saving.value,
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = copy.get("onboarding.grade.title"),
                style = MaterialTheme.typography.titleSmall,
            )
            if (stage != null) {
                FlowRow(
                    modifier = Modifier.testTag("onboarding-grade"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per grade, from 1 to gradeCount. A count below 1 yields no chips,
                    // leaving Save disabled.
                    for (candidate in 1..ProfileRepository.gradeCount(stage, schoolSystem)) {
                        FilterChip(
                            selected = grade == candidate,
                            onClick = { grade = candidate },
                            label = { Text(gradeChipLabel(copy, candidate)) },
                            enabled = !saving.value,
                        )
                    }
                }
            }
        }
        // Stays visible until the next save attempt starts. Stage or grade changes do not clear
        // it.
        errorKey?.let { key ->
            Text(
                text = copy.get(key),
                modifier = Modifier.testTag("onboarding-error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The button is enabled only with both stage and grade chosen, so the checkNotNull calls
        // in its click handler never throw.
        val canSave = stage != null && grade != null && !saving.value
        Button(
            onClick = {
                val chosenStage = checkNotNull(stage)
                val chosenGrade = checkNotNull(grade)
                val context = LearnerContext(
                    stage = chosenStage,
                    grade = chosenGrade,
                    subject = initial?.subject.orEmpty(),
                    learnedConcepts = initial?.learnedConcepts.orEmpty(),
                    schoolSystem = schoolSystem,
                )
                saving.value = true
                scope.launch {
                    // saving is set before launch, so the button disables at once and a second tap
                    // cannot start another save before this coroutine runs.
                    try {
                        // A new attempt hides the previous failure. The message returns only if
                        // this save also fails.
                        errorKey = null
                        onSave(context)
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown rather than reported, so leaving the page
                        // mid-save shows no error. The finally block still runs and unlocks the
                        // controls.
                        throw cancellation
                    } catch (error: Exception) {
                        errorKey = "onboarding.error.save"
                    } finally {
                        // Runs after success, failure and cancellation alike, so the form never
                        // stays locked.
                        saving.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSave,
        ) {
            Text(copy.get("onboarding.start"))
        }
        // Only stage and grade are asked here.
        Text(
            text = copy.get("onboarding.hint.edit"),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("onboarding-hint"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        // Cancel is shown only when a cancel action is given.
        onCancel?.let {
            // Disabled while saving, so the user cannot leave through Cancel mid-save. Leaving by
            // other means still cancels the save with the scope.
            TextButton(onClick = it, enabled = !saving.value) {
                Text(copy.get("common.cancel"))
            }
        }
    }
}
