package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

class LearningViewModel(
    val graph: AppGraph,
    val workspaceId: String,
    private val coordinator: TeachingCoordinator = graph.teaching(workspaceId),
    private val solverReady: () -> Boolean = { graph.models.selected(ModelRole.SOLVER) != null },
) : ViewModel() {
    private var loadedBundle: Pair<String, TeachingBundle>? = null
    private var operation: Job? = null
    internal var photoRecognition: ((SkillRef) -> RecognitionService)? = null
    private var stopping = false
    // SupervisorJob keeps one failed child from cancelling the collectors; onCleared cancels
    // everything.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(
        LearningUiState(activityLabel = graph.uiCopy["chat.progress.idle"]),
    )
    val state: StateFlow<LearningUiState> = mutable.asStateFlow()
    private val restoredSession = graph.chatSessions.selection(workspaceId)
    private var responseValue: String = restoredSession.response
    private var selected = restoredSession.taskId
    private var parent: String? = restoredSession.parentTaskId
    private val composerLock = Any()
    private var composerVersion = 0L
    // Must follow selected and parent, which it reads during construction.
    private val composerMutable =
        MutableStateFlow(graph.chatSessions.composer(workspaceId, selected, parent))
    val composerState: StateFlow<ChatComposerState> = composerMutable.asStateFlow()

    fun saveComposer(text: String, assetIds: List<String>) {
        val normalized = assetIds.distinct()
        // Keep the activity only while the text still starts with its prompt.
        val teacherPrefix = composerMutable.value.activityId
            ?.takeIf { text.startsWith(graph.uiCopy["activity.$it"]) }
        val next = ChatComposerState(
            text,
            normalized,
            teacherPrefix,
        )
        // Store, publish and bump the version together so readers under the same lock never see
        // them disagree.
        synchronized(composerLock) {
            graph.chatSessions.saveComposer(workspaceId, selected, parent, next)
            composerMutable.value = next
            composerVersion += 1
        }
    }

    fun photoScope(): String = synchronized(composerLock) {
        // Task wins over continuation, which wins over home: selected null and parent "p1" gives
        // "continuation:p1".
        selected?.let { "task:$it" } ?: parent?.let { "continuation:$it" } ?: "home"
    }

    private val questionFlow = InlineQuestionFlow(graph, workspaceId)

    init {
        // Drop a saved selection whose records are gone, then recover the selected task.
        action {
            val envelopes = graph.records.records(workspaceId).toList()
            // A saved task id survives only if some record carries it as a task, or as a question
            // or submission whose payload has confirmed set to true.
            selected = selected?.takeIf { id ->
                envelopes.any {
                    it.taskId == id &&
                        (it.ref.kind == "task" ||
                            (it.ref.kind in setOf("question", "submission") &&
                                it.payload["confirmed"] == JsonPrimitive(true)))
                }
            }
            // The parent survives only if a task record has that exact id.
            parent = parent?.takeIf { id -> envelopes.any { it.ref.kind == "task" && it.ref.id == id } }
            // Persist the pruned selection so stale ids are not restored on the next launch.
            persistSelection()
            // The composer is keyed by selected and parent, so reload it after pruning.
            loadComposer()
            val taskId = selected ?: run { read(); return@action }
            // A confirmed question can keep the selection without any task record; such a task is
            // not recovered.
            if (envelopes.none { it.ref.kind == "task" && it.ref.id == taskId }) {
                read()
                return@action
            }
            coordinator.recover(taskId)
            // With no solver model selected, answer the newest student message with a
            // configuration reply instead.
            if (!solverReady()) {
                envelopes.filter { it.taskId == taskId && it.ref.kind == "message" &&
                    it.payload["role"] == JsonPrimitive("student") }
                    .maxByOrNull(RecordEnvelope::createdAt)
                    ?.let { recordConfigurationReply(it) }
            }
            read()
        }
        scope.launch { coordinator.modelStream.state.collect(::addStudentMessage) }
        scope.launch { coordinator.teacherChanges.collect(::teacherChanged) }
    }

    var response: String
        get() = responseValue
        set(value) {
            responseValue = value
            persistSelection()
        }

    override fun onCleared() { scope.cancel() }

    private fun persistSelection() {
        graph.chatSessions.select(workspaceId, selected, parent, response)
    }

    private fun loadComposer() {
        synchronized(composerLock) {
            composerMutable.value = graph.chatSessions.composer(workspaceId, selected, parent)
            composerVersion += 1
        }
    }
}
