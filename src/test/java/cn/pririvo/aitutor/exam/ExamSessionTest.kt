/*
 * Drives ExamSession against a real StudyRepository in a temporary directory. An exam record is
 * seeded, the session is started and answered, and each submitted result is written as a revision
 * of an exam-result record along with knowledge-evidence records. The knowledge ids that reach the
 * evidence appear only in the seeded exam record, not in the in-memory paper. So the session maps
 * questions to knowledge through what is stored.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.exam.QuestionType
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Test

class ExamSessionTest {
    private val repository = StudyRepository(Files.createTempDirectory("exam"))
    private val workspace = repository.createWorkspace(LearnerContext(Stage.JUNIOR, 8, "math", emptySet()))
    private val paper = ExamPaper(
        "math",
        listOf(
            ExamQuestion("c1", QuestionType.CHOICE, "stem", 40, listOf("1", "2", "3", "4"), "B"),
            ExamQuestion("f1", QuestionType.FILL, "stem", 30, answer = "3/4"),
            ExamQuestion("s1", QuestionType.SOLUTION, "stem", 30),
        ),
    )

    /**
     * Maps each evidence record's knowledgeId to its outcome. associate keeps the last record it
     * sees for an id, so a later outcome for the same knowledge replaces an earlier one.
     */
    private fun outcomes() = repository.records(workspace).filter { it.ref.kind == "knowledge-evidence" }
        .associate { it.payload.getValue("knowledgeId").let { id -> (id as JsonPrimitive).content } to (it.payload.getValue("outcome") as JsonPrimitive).content }

    @Test
    fun submittingRecordsTheResultAndEvidencePerKnowledgePoint() = runBlocking {
        val payload = buildJsonObject {
            putJsonArray("questions") {
                listOf("c1" to "k.math.ratio", "f1" to "k.math.fractions", "s1" to "k.math.equations").forEach { (id, knowledge) ->
                    add(buildJsonObject { put("id", id); putJsonArray("knowledgeIds") { add(knowledge) } })
                }
            }
        }
        // The seeded exam payload carries only question ids and their knowledge ids, one knowledge
        // point per question.
        repository.appendBatch(workspace, listOf(RecordEnvelope(RecordRef("exam", "e1", 1), workspace, "e1", "2026-01-01T08:00:00+08:00", payload)), "exam-e1")
        val session = ExamSession(repository, workspace, "e1")
        val started = session.ensureStarted()
        session.saveAnswers(mapOf("c1" to "A", "f1" to "3/4", "s1" to "x = 2"), started)
        // A second ensureStarted returns the first start's value instead of starting again.
        assertEquals(started, session.ensureStarted())

        // The solution is answered but not marked yet, so it gives no evidence.
        val first = ExamScores.result(paper, session.answers(), emptyMap(), "2026-01-01T09:00:00+08:00")
        assertEquals(RecordRef("exam-result", "e1", 1), session.submitPaper(paper, first))
        // c1 answered A against key B gives ERROR, and the matching fill gives
        // INITIAL_INDEPENDENT. The unmarked solution adds no entry.
        assertEquals(mapOf("k.math.ratio" to "ERROR", "k.math.fractions" to "INITIAL_INDEPENDENT"), outcomes())
        assertEquals(first, session.result())

        // A regrade raises the revision and counts right answers as support.
        val regrade = ExamScores.result(paper, session.answers(), mapOf("s1" to ExamMark("s1", 30)), "2026-01-01T09:30:00+08:00")
        assertEquals(RecordRef("exam-result", "e1", 2), session.submitPaper(paper, regrade))
        assertEquals("SUPPORT_UNKNOWN", outcomes()["k.math.equations"])
        // The regrade adds s1's 30 points to the fill's 30, while c1 stays wrong.
        assertEquals(60, session.result()?.total)
    }
}
