package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.models.ModelStream
import cn.pririvo.aitutor.core.queue.QuestionQueue
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.CourseDetails
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.packages.SpecialistProfile

/** UI state of the learning screen. */
data class LearningUiState(
    val teachers: List<SpecialistProfile> = emptyList(),
    val teacherId: String? = null,
    val courseDetails: CourseDetails = CourseDetails(),
    val taskId: String? = null,
    val messages: List<RecordEnvelope> = emptyList(),
    val progress: String,
    val error: String? = null,
    val canFollowUp: Boolean = false,
    val missingSkill: Boolean = false,
    val canRetry: Boolean = false,
    val awaitingInput: Boolean = true,
    /** A session call is in flight. */
    val busy: Boolean = false,
    /** The teacher's model stream, if one is running. */
    val teacherStream: ModelStream? = null,
    val modelRequired: Boolean = false,
    /** The photo input awaiting review. */
    val pendingPhotoInput: RecordEnvelope? = null,
    /** The photo review shown inside the conversation. */
    val photoReview: InlinePhotoReview? = null,
    val photoRecognizing: Boolean = false,
    val photoRetryAvailable: Boolean = false,
    val photoStopped: Boolean = false,
    val questionQueue: QuestionQueue? = null,
    /** Question texts for the queued records. */
    val queueQuestionTexts: Map<RecordRef, String> = emptyMap(),
    val pending: List<RecordRef> = emptyList(),
    val intent: StudyIntent = StudyIntent.PROBLEM,
    val tasks: List<RecordEnvelope> = emptyList(),
    val captures: List<RecordEnvelope> = emptyList(),
    val exports: List<LearningExport> = emptyList(),
    val completeExportPending: Boolean = false,
    val localContinue: Boolean = false,
    val exportChoice: ExportChoice = ExportChoice.Progress,
    val phase: StudyPhase = StudyPhase.GUIDE,
    val knowledge: List<KnowledgePoint> = emptyList(),
    val practiceCount: Int = 0,
    val modelUnavailable: Boolean = false,
    val needsConfigCheck: Boolean = false,
    val stage: Stage = Stage.JUNIOR,
    val grade: Int = 1,
    /** Null until the lesson has a task header. */
    val header: TaskHeader? = null,
    val subjectName: String? = null,
    val interrupted: Boolean = false,
    val turnActive: Boolean = false,
    val activities: List<ChatActivity> = emptyList(),
)

/** An open photo review: its session record and the recognition draft it shows. */
data class InlinePhotoReview(val session: RecordEnvelope, val draft: RecognitionDraft)

/** The newest export of one mode, with its status text and, once ready, its asset. */
data class LearningExport(
    val snapshotId: String,
    val mode: ExportMode,
    val status: String,
    val asset: AssetRef?,
    val failed: Boolean,
    val title: String,
)

/** A knowledge point of the lesson: its catalog id and display name. */
data class KnowledgePoint(val id: String, val name: String)
