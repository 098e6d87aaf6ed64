package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.CourseDetails
import cn.pririvo.aitutor.core.tutoring.LearningSupport
import cn.pririvo.aitutor.core.tutoring.SpecialistActivities
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

class LearningViewModel(
    val graph: AppGraph,
    val workspaceId: String,
) : ViewModel() {

    private var composerVersion = 0L
    private var operation: Job? = null
    private val coordinator: TeachingCoordinator = TeachingCoordinator(graph, workspaceId)
    private val scope: CoroutineScope = viewModelScope
    private val mutable = MutableStateFlow(LearningUiState())
    val state: StateFlow<LearningUiState> = mutable.asStateFlow()
    private var selected: String? = null
    private var parent: String? = null
    private val composerLock = Any()
    private val composerMutable = MutableStateFlow(ChatComposerState())
    private val composerState: StateFlow<ChatComposerState> = composerMutable.asStateFlow()

    fun chooseTeacher(id: String) {
        // The group is read before launching, so a later selection change does not redirect this
        // teacher change.
        val groupId = selected ?: return
        scope.launch {
            // Waits until the running operation has finished cancelling, so its late state updates
            // cannot land after the reset below.
            operation?.cancelAndJoin()
            mutable.update { it.copy(busy = false, error = null) }
            action(notifyOnSuccess = true) { applyTeacher(groupId, id) }
        }
    }

    fun chooseAuxiliaryTeacher(id: String?) {
        val groupId = selected ?: return
        scope.launch {
            operation?.cancelAndJoin()
            mutable.update { it.copy(busy = false, error = null) }
            action(notifyOnSuccess = true) { applyAuxiliaryTeacher(groupId, id) }
        }
    }

    fun saveCourse(details: CourseDetails): Boolean = action {
        // Throws unless exactly one teacher has the current teacherId.
        val profile = state.value.teachers.single { it.id == state.value.teacherId }
        // The header's stage takes precedence over the screen's stage.
        LearningSupport(graph.records).saveCourse(
            workspaceId,
            state.value.header?.stage ?: state.value.stage,
            profile.subjectId,
            details,
        )
        read()
    }

    fun prepareActivity(id: String) {
        // Ids not offered for the current teacher are ignored.
        val activity = SpecialistActivities.forTeacher(state.value.teacherId.orEmpty())
            .singleOrNull { it.id == id } ?: return
        saveComposer(graph.uiCopy["activity.${activity.id}"], composerState.value.assetIds)
        // Persisting, publishing and bumping the version happen as one step under composerLock, so
        // concurrent composer writes cannot interleave.
        synchronized(composerLock) {
            val updated = composerMutable.value.copy(activityId = activity.id)
            graph.chatSessions.saveComposer(workspaceId, selected, parent, updated)
            composerMutable.value = updated
            composerVersion += 1
        }
    }

    fun retryExplicitly(): Boolean = action(notifyOnSuccess = true) {
        coordinator.retryModelExplicitly(requireNotNull(selected))
    }

    fun continueLocal(): Boolean = action(notifyOnSuccess = true) {
        coordinator.continueLocalExplicitly(requireNotNull(selected))
    }

    fun acknowledgeDisplayed(taskId: String, refs: List<RecordRef>) {
        // Ignored for a task that is not selected, for an empty list, or when any ref is no longer
        // pending. Each ref must then match exactly one message that has a task id, or this
        // throws.
        if (taskId != selected || refs.isEmpty() || !state.value.pending.containsAll(refs)) return
        // Displayed refs grouped by the task of the message they point to.
        val byTeacher = refs.groupBy { ref ->
            requireNotNull(state.value.messages.single { it.ref == ref }.taskId)
        }
        // Notifies only if at least one displayed message is not yet marked delivered, so a
        // repeated acknowledgement stays silent.
        val notify = state.value.messages.any { message ->
            message.ref in refs && message.payload["delivered"] != JsonPrimitive(true)
        }
        action(notifyOnSuccess = notify) { acknowledgeDelivered(byTeacher) }
    }

    fun exportProgress(): Boolean = action {
        // The snapshot is built first because the scheduler receives only its id.
        val snapshot = graph.snapshots.build(
            workspaceId,
            requireNotNull(selected),
            mode = ExportMode.PROGRESS,
        )
        graph.exportScheduler.enqueue(workspaceId, snapshot.id)
    }
}
