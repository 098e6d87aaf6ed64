/*
 * Reads one stage's subject catalog and curriculum from the teaching bundle and answers subject
 * and concept queries for that stage. Subject names pass through SubjectResolver before use.
 * Resources are read at construction, so a missing file throws there.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.library.SubjectCatalog
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class LearningCatalog(private val bundle: TeachingBundle, val stage: Stage) {
    val subjects = SubjectCatalog.fromJson(bundle.resources.getValue("subject-catalog.json"), stage.name.lowercase())
    private val curriculum = Json.parseToJsonElement(bundle.resources.getValue("curriculum/${stage.name.lowercase()}.json")).jsonObject
    /**
     * Returns concept id to name for the resolved subject, limited to the ids the stage scope
     * allows; a subject that fails to resolve propagates the error.
     */
    fun concepts(subject: String): Map<String, String> {
        val resolved = SubjectResolver.resolve(subject, stage, bundle)
        val allowed = bundle.scopes.getValue(stage.name.lowercase()).allowedConceptIds
        return curriculum.getValue("concepts").jsonArray.map { it.jsonObject }.filter { it["subject"] == JsonPrimitive(resolved) && it.getValue("id").jsonPrimitive.content in allowed }
            .associate { it.getValue("id").jsonPrimitive.content to it.getValue("name").jsonPrimitive.content }
    }
    /**
     * A non-blank subject must resolve, and no concept may be both learned and being learned.
     */
    fun validate(learner: LearnerContext) {
        require(learner.stage == stage)
        if (learner.subject.isNotBlank()) SubjectResolver.resolve(learner.subject, stage, bundle)
        require(learner.learnedConcepts.intersect(learner.learningConcepts).isEmpty())
    }
    /**
     * A subject that fails to resolve is blanked instead of throwing; blank or valid subjects
     * return the learner unchanged.
     */
    fun normalizeSubject(learner: LearnerContext) =
        if (learner.subject.isBlank() || runCatching { SubjectResolver.resolve(learner.subject, stage, bundle) }.isSuccess) learner else learner.copy(subject = "")
}
