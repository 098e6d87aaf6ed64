/*
 * Turns a student's numeric learning grade into display text and renders a card for choosing it.
 * Grades 1–6 use chip labels, while 7–12 join a junior or senior stage label with a numeral
 * counted from the start of that stage. Any other value shows unset text. The card holds the
 * choice as a string in saveable state keyed on the profile id and stored grade, so it
 * re-initializes when either changes. It sends the parsed number to the view model only when it
 * differs from the stored grade.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.profile.chineseNumeral
import cn.pririvo.aitutor.profile.gradeChipLabel
import cn.pririvo.aitutor.profile.stageShortLabel
import cn.pririvo.aitutor.skill.api.Stage

/**
 * For example, grade 8 gives the junior label plus the numeral for 8 − 6 = 2, and grade 11 gives
 * the senior label plus the numeral for 11 − 9 = 2.
 */
fun learningGradeLabel(copy: UiCopy, grade: Int): String =
    when (grade) {
        in 1..6 -> gradeChipLabel(copy, grade)
        in 7..9 -> stageShortLabel(copy, Stage.JUNIOR) + chineseNumeral(copy, grade - 6)
        in 10..12 -> stageShortLabel(copy, Stage.SENIOR) + chineseNumeral(copy, grade - 9)
        else -> copy["service.account.learningGradeUnset"]
    }

fun learningGradeSummary(copy: UiCopy, profile: StudentProfile?): String {
    // A null profile is treated as grade 0, which falls through to the unset text.
    val gradeText = learningGradeLabel(copy, profile?.learningGrade ?: 0)
    if (profile == null || !profile.hasLearningGrade) return gradeText
    // Only terms 1 and 2 add a suffix; any other term returns the grade text alone from inside the
    // when.
    val termText =
        when (profile.learningTerm) {
            1 -> copy["service.account.learningTermFirst"]
            2 -> copy["service.account.learningTermSecond"]
            else -> return gradeText
        }
    return "$gradeText · $termText"
}

@Composable
fun ServiceLearningGradeCard(
    state: ServiceUiState,
    vm: ServiceViewModel,
) {
    val copy = LocalUiCopy.current
    val profile = state.currentProfile
    var selectedGrade by rememberSaveable(profile?.id, profile?.learningGrade) {
        // A stored grade outside 1..12 starts with no option selected.
        mutableStateOf(profile?.learningGrade?.takeIf { it in 1..12 }?.toString() ?: "")
    }

    ServiceCard(copy["service.account.learningGrade"]) {
        if (profile == null) {
            // While a load is busy and no profile exists, the card shows only its title.
            if (!state.busy) {
                Text(copy["service.account.learningGradeUnavailable"])
                OutlinedButton(
                    onClick = vm::refresh,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy["service.shell.refresh"]) }
            }
            return@ServiceCard
        }

        if (profile.hasLearningGrade) {
            Text(learningGradeSummary(copy, profile), style = MaterialTheme.typography.titleSmall)
        }
        Text(
            copy["service.account.learningGradeDescription"],
            style = MaterialTheme.typography.bodySmall,
        )
        Choice(
            label = copy["service.account.learningGradeChoice"],
            value = selectedGrade,
            options = (1..12).map { it.toString() to learningGradeLabel(copy, it) },
            onSelect = { selectedGrade = it },
        )

        // A selection that is not a number parses to null, which keeps the button disabled and
        // makes its click do nothing.
        val grade = selectedGrade.toIntOrNull()
        Button(
            onClick = { grade?.let(vm::setLearningGrade) },
            enabled = !state.busy && grade != null && grade != profile.learningGrade,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                copy[
                    if (profile.hasLearningGrade) "service.common.save"
                    else "service.account.learningGradeContinue",
                ],
            )
        }
    }
}
