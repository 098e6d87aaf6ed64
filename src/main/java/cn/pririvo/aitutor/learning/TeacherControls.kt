/*
 * Renders a narrow button labelled with the current teacher's name. The button opens a menu that
 * can raise two dialogs: a teacher picker used for both the primary and the auxiliary choice, and
 * a course-details form. Menu clicks only set local flags. The dialogs read those flags and pass
 * the chosen value to the view model through chooseTeacher, chooseAuxiliaryTeacher, saveCourse or
 * prepareActivity. Nothing at all is drawn when the state lists no teachers.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.core.tutoring.CourseDetails
import cn.pririvo.aitutor.core.tutoring.SpecialistActivities

/**
 * Menu and dialogs for choosing the primary and auxiliary teacher, editing the
 * course details and starting the current teacher's activities.
 */
@Composable
fun TeacherControls(
    model: LearningViewModel,
    state: LearningUiState,
) {
    val teachers = state.teachers
    if (teachers.isEmpty()) return
    val uiCopy = model.graph.uiCopy
    // Keying each flag on taskId resets it to false whenever the task changes. A menu or dialog
    // left open for one task therefore does not reappear for the next.
    var expanded by remember(state.taskId) { mutableStateOf(false) }
    var choosing by remember(state.taskId) { mutableStateOf(false) }
    var choosingAuxiliary by remember(state.taskId) { mutableStateOf(false) }
    var courseDialog by remember(state.taskId) { mutableStateOf(false) }
    // singleOrNull yields null both when no teacher matches and when several share the id. The
    // label then falls back to the unknown-teacher text, and the auxiliary, course and activity
    // items are hidden.
    val currentTeacher = teachers.singleOrNull { it.id == state.teacherId }
    Box {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier
                .widthIn(max = 112.dp)
                .testTag("teacher-menu"),
        ) {
            Text(
                text = currentTeacher?.name ?: uiCopy.get("teacher.unknown"),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // choosingAuxiliary is cleared here because the same dialog serves both modes, and the
            // flag may still be true from an earlier auxiliary pick.
            DropdownMenuItem(
                text = { Text(uiCopy.get("teacher.change")) },
                onClick = { expanded = false; choosingAuxiliary = false; choosing = true },
            )
            if (currentTeacher != null) {
                DropdownMenuItem(
                    text = { Text(uiCopy.get("teacher.auxiliary")) },
                    onClick = { expanded = false; choosingAuxiliary = true; choosing = true },
                )
                DropdownMenuItem(
                    text = { Text(uiCopy.get("teacher.course")) },
                    onClick = { expanded = false; courseDialog = true },
                    enabled = !state.busy,
                )
                // The activity list comes from SpecialistActivities for the current teacher. Each
                // label key is built from the activity id, so an activity with id "quiz" reads
                // "activity.quiz". Items are disabled while the state is busy.
                SpecialistActivities.forTeacher(currentTeacher.id).forEach { activity ->
                    DropdownMenuItem(
                        text = { Text(uiCopy.get("activity.${activity.id}")) },
                        onClick = { expanded = false; model.prepareActivity(activity.id) },
                        enabled = !state.busy,
                    )
                }
            }
        }
    }
    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { choosing = false }) { Text(uiCopy.get("common.cancel")) }
            },
            title = { Text(uiCopy.get("teacher.choose")) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The remove entry appears only in auxiliary mode. It clears the auxiliary
                    // teacher by passing null.
                    if (choosingAuxiliary) {
                        TextButton(onClick = { choosing = false; model.chooseAuxiliaryTeacher(null) }) {
                            Text(uiCopy.get("teacher.removeAuxiliary"))
                        }
                    }
                    val primaryId = state.teacherId
                    // In auxiliary mode the primary teacher is filtered out, so one teacher cannot
                    // fill both roles. In primary mode every teacher is listed, including the
                    // current one.
                    teachers
                        .filterNot { choosingAuxiliary && it.id == primaryId }
                        .forEach { teacher ->
                            TextButton(
                                onClick = {
                                    choosing = false
                                    if (choosingAuxiliary) model.chooseAuxiliaryTeacher(teacher.id)
                                    else model.chooseTeacher(teacher.id)
                                },
                                modifier = Modifier.fillMaxWidth().testTag("teacher-${teacher.id}"),
                            ) { Text(teacher.name) }
                        }
                }
            },
        )
    }
    if (courseDialog) {
        // These fields are seeded from the state when the dialog enters composition. Because the
        // remember sits inside the if, the edits are dropped when the dialog closes and reseeded
        // on the next open. Cancelled changes are therefore lost, and state updates made while the
        // dialog is open are not picked up.
        var textbook by remember { mutableStateOf(state.courseDetails.textbook) }
        var term by remember { mutableStateOf(state.courseDetails.term) }
        var progress by remember { mutableStateOf(state.courseDetails.progress) }
        // Save builds a new CourseDetails from the three edited strings and closes the dialog
        // before handing it to saveCourse. Dismissing or cancelling saves nothing.
        AlertDialog(
            onDismissRequest = { courseDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    courseDialog = false
                    model.saveCourse(CourseDetails(textbook, term, progress))
                }) { Text(uiCopy.get("teacher.save")) }
            },
            dismissButton = { TextButton(onClick = { courseDialog = false }) { Text(uiCopy.get("common.cancel")) } },
            title = { Text(uiCopy.get("teacher.course")) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    // Each field keeps at most 500 characters. Pasting 600 characters stores only
                    // the first 500, and the excess is silently dropped rather than rejected.
                    OutlinedTextField(textbook, { textbook = it.take(500) }, label = { Text(uiCopy.get("teacher.textbook")) })
                    OutlinedTextField(term, { term = it.take(500) }, label = { Text(uiCopy.get("teacher.term")) })
                    OutlinedTextField(progress, { progress = it.take(500) }, label = { Text(uiCopy.get("teacher.progress")) })
                }
            },
        )
    }
}
