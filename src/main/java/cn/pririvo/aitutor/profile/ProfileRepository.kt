/*
 * Keeps learner profiles per workspace. The set of registered workspace ids and the active id live
 * in SharedPreferences, and each profile is a "profile" record in StudyRepository. Creation and
 * revision check the grade against the stage and school system, then run the injected
 * validateLearning hook, and call prepareWorkspace after each write. Revisions use optimistic
 * concurrency: the caller passes the revision it read, and a new record with that revision plus
 * one is appended only if it still matches. Writers lock on the SharedPreferences instance, and
 * every read goes through profileRecord, which rejects ids not registered on this device.
 */
package cn.pririvo.aitutor.profile

import android.content.SharedPreferences

import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.core.profile.GradeAdvanceRules
import cn.pririvo.aitutor.core.profile.GradeAnchor
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The function parameters default to doing nothing (carriedSubject returns its input unchanged),
 * so checks, subject adjustment and workspace preparation happen only when a caller supplies them.
 */
class ProfileRepository(
    private val records: StudyRepository,
    private val selection: SharedPreferences,
    private val validateLearning: (LearnerContext) -> Unit = {},
    private val carriedSubject: (LearnerContext) -> LearnerContext = { it },
    private val prepareWorkspace: (String) -> Unit = {},
) {
    fun initialize(context: LearnerContext, today: LocalDate = LocalDate.now()): String = synchronized(selection) {
        // Validation runs before createWorkspace, so an out-of-range grade never creates a
        // workspace.
        validate(context)
        validateLearning(context)
        val id = records.createWorkspace(context, GradeAnchor(GradeAdvanceRules.schoolYearStart(today)))
        // One synchronous commit both registers the id and makes it active; a false result from
        // commit throws IllegalStateException.
        check(selection.edit().putStringSet(WORKSPACE_LIST, workspaceIds().toSet() + id).putString(ACTIVE, id).commit())
        prepareWorkspace(id)
        id
    }

    fun registerImported(id: String) = synchronized(selection) {
        // Needs exactly one record of kind profile, so zero or several throw
        // IllegalArgumentException. Unlike initialize, this leaves the active workspace unchanged.
        require(records.records(id).count { it.ref.kind == "profile" } == 1)
        check(selection.edit().putStringSet(WORKSPACE_LIST, workspaceIds().toSet() + id).commit())
    }

    // A profile without a stage key counts as unconfirmed.
    fun needsConfirmation(id: String): Boolean = profileRecord(id).payload["stage"] == null

    fun revise(workspaceId: String, context: LearnerContext, expectedRevision: Int): RecordRef =
        reviseDetails(workspaceId, context, expectedRevision)

    // The anchor year is the start of the school year containing today.
    fun reviseDetails(
        workspaceId: String,
        context: LearnerContext,
        expectedRevision: Int,
        textbook: String? = null,
        today: LocalDate = LocalDate.now(),
    ): RecordRef =
        reviseWithAnchor(
            workspaceId, context, expectedRevision, textbook,
            GradeAnchor(GradeAdvanceRules.schoolYearStart(today)),
        )

    fun reviseGrade(
        workspaceId: String,
        stage: Stage,
        grade: Int,
        expectedRevision: Int,
        today: LocalDate,
        /** null = use the current school year as the auto-upgrade year. */
        autoUpgradeYear: Int? = null,
    ): RecordRef = synchronized(selection) {
        val currentYear = GradeAdvanceRules.schoolYearStart(today)
        // Starting from the stored context keeps subject, concepts and school system. Only stage
        // and grade are replaced before carriedSubject may adjust the result, and passing a null
        // textbook keeps any stored one.
        val current = context(profileRecord(workspaceId))
        reviseWithAnchor(
            workspaceId, carriedSubject(current.copy(stage = stage, grade = grade)), expectedRevision, null,
            GradeAnchor(currentYear, autoUpgradeYear ?: currentYear),
        )
    }

    private fun reviseWithAnchor(
        workspaceId: String, context: LearnerContext, expectedRevision: Int, textbook: String?,
        anchor: GradeAnchor,
    ): RecordRef = synchronized(selection) {
        validate(context)
        validateLearning(context)
        // A textbook longer than 4096 characters is rejected.
        require(textbook == null || textbook.length <= 4096)
        val current = profileRecord(workspaceId)
        // If the record was read at revision 3, the caller passes 3 and the new record gets 4. A
        // second caller still passing 3 then fails here.
        require(current.ref.revision == expectedRevision) {
            "Learning background changed; reopen before saving"
        }
        val payload = buildJsonObject {
            // Existing keys are copied first so fields this method does not set survive, and the
            // keys below overwrite their old values.
            current.payload.forEach { (key, value) -> put(key, value) }
            put("stage", context.stage.name)
            put("grade", context.grade)
            put("subject", context.subject)
            put("schoolSystem", context.schoolSystem)
            // Sorting gives the same array order for the same concept set.
            put("learnedConcepts", JsonArray(context.learnedConcepts.sorted().map(::JsonPrimitive)))
            put("learningConcepts", JsonArray(context.learningConcepts.sorted().map(::JsonPrimitive)))
            if (textbook != null) put("textbook", textbook)
            put("gradeAnchor", buildJsonObject {
                put("anchorYear", anchor.anchorYear)
                put("autoUpgradeYear", anchor.autoUpgradeYear)
            })
        }
        val updated = current.copy(
            ref = current.ref.copy(revision = expectedRevision + 1),
            createdAt = OffsetDateTime.now().toString(), payload = payload,
        )
        // Each append gets a fresh random batch id.
        records.appendBatch(workspaceId, listOf(updated), "profile-${UUID.randomUUID()}")
        prepareWorkspace(workspaceId)
        updated.ref
    }

    /** The workspace's grade anchor; profiles without one get a zero anchor. */
    fun gradeAnchor(workspaceId: String): GradeAnchor =
        profileRecord(workspaceId).payload["gradeAnchor"]?.jsonObject?.let {
            // A missing year inside the anchor object reads as 0.
            GradeAnchor(
                it["anchorYear"]?.jsonPrimitive?.int ?: 0,
                it["autoUpgradeYear"]?.jsonPrimitive?.int ?: 0,
            )
        } ?: GradeAnchor(0)

    /** The workspace's current (stage, grade), read by id rather than via [current],
     *  which follows the active workspace. */
    fun currentGrade(workspaceId: String = checkNotNull(activeWorkspace())): GradeAdvance {
        // An unconfirmed profile has no stage, so getValue throws NoSuchElementException, and an
        // unknown stage name makes valueOf throw.
        val payload = profileRecord(workspaceId).payload
        return GradeAdvance(
            Stage.valueOf(payload.getValue("stage").jsonPrimitive.content),
            payload.getValue("grade").jsonPrimitive.int,
        )
    }

    fun activeWorkspace(): String? =
        selection.getString(ACTIVE, null)?.also { require(it in workspaceIds()) }

    fun switchWorkspace(id: String) = synchronized(selection) {
        // This call only confirms that the id is registered and has a profile before it becomes
        // active.
        profileRecord(id)
        check(selection.edit().putString(ACTIVE, id).commit())
        prepareWorkspace(id)
    }

    fun workspaceIds(): List<String> =
        selection.getStringSet(WORKSPACE_LIST, emptySet())!!.sorted()

    fun profileRecord(workspaceId: String = checkNotNull(activeWorkspace())): RecordEnvelope {
        require(workspaceId in workspaceIds()) { "Workspace is not registered on this device" }
        // A registered workspace without a profile record throws NoSuchElementException.
        return records.current(workspaceId, "profile") ?: throw NoSuchElementException("Record not found")
    }

    fun current(): LearnerContext = context(profileRecord())

    fun context(record: RecordEnvelope): LearnerContext {
        val payload = record.payload
        return LearnerContext(
            stage = Stage.valueOf(payload.getValue("stage").jsonPrimitive.content),
            grade = payload.getValue("grade").jsonPrimitive.int,
            subject = payload.getValue("subject").jsonPrimitive.content,
            learnedConcepts = payload.getValue("learnedConcepts").jsonArray.map { it.jsonPrimitive.content }.toSet(),
            schoolSystem = payload.getValue("schoolSystem").jsonPrimitive.content,
            learningConcepts = payload["learningConcepts"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet(),
            textbook = payload["textbook"]?.jsonPrimitive?.content.orEmpty(),
        )
    }

    companion object {
        private const val ACTIVE = "active"
        private const val WORKSPACE_LIST = "workspaces"

        private fun validate(context: LearnerContext) {
            // For example, JUNIOR under FIVE_FOUR allows grades 1 to 4, so grade 5 throws.
            require(context.grade in 1..gradeCount(context.stage, context.schoolSystem))
        }

        fun gradeCount(stage: Stage, schoolSystem: String): Int {
            // Any school system other than these two names throws IllegalArgumentException.
            require(schoolSystem == "SIX_THREE" || schoolSystem == "FIVE_FOUR")
            return when (stage) {
                Stage.PRIMARY -> if (schoolSystem == "FIVE_FOUR") 5 else 6
                Stage.JUNIOR -> if (schoolSystem == "FIVE_FOUR") 4 else 3
                Stage.SENIOR -> 3
            }
        }
    }
}
