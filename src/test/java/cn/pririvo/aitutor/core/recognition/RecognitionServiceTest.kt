/*
 * Runs RecognitionService against a RecognitionReader that ignores its inputs and returns a fixed
 * JSON reply, so decoding and validation can be checked without a model. Each call passes one
 * photo page built from a single imported image, and recognize turns the reply into a draft of
 * questions. Malformed replies throw IllegalArgumentException, yet their raw replies are still
 * stored as recognition-raw records. confirmSelected and confirm then write question records,
 * applying per-span text corrections, and the confirmed refs can feed QuestionQueueStore.
 */
package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.core.queue.QuestionQueueStore
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.Stage
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RecognitionServiceTest {
    private val root = Files.createTempDirectory("recognition")
    private val repository = StudyRepository(root)
    private val assets = AssetStore(root)
    private val workspace = repository.createWorkspace(LearnerContext(Stage.JUNIOR, 8, "math", emptySet()))
    private val image = assets.importAsset(workspace, byteArrayOf(1, 2, 3).inputStream(), "image/png")
    private val skill = SkillRef("initial", "1.0.0", "a".repeat(64))

    /**
     * Builds one recognized span as JSON; an uncertain span carries a reason and a certain one has
     * reason null, and every span gets the same region.
     */
    private fun span(id: String, text: String, uncertain: Boolean = false) =
        """{"id":"$id","text":"$text","region":[0.1,0.1,0.5,0.5],"uncertain":$uncertain,"reason":${if (uncertain) "\"blurred\"" else "null"}}"""

    private val complete = """{"id":"q1","text":"2+3=?","completeness":"COMPLETE","options":["4","5"],"conditions":{},"regions":[${span("r1", "2+3=?")}]}"""
    /**
     * q2 is NEEDS_REVIEW with a reason and one uncertain span, so it can only be confirmed after
     * that span's text is corrected.
     */
    private val unsure = """{"id":"q2","text":"x□=4","completeness":"NEEDS_REVIEW","reason":"smudge","conditions":{},"regions":[${span("r2", "x□", true)}]}"""

    private fun recognize(vararg questions: String, purpose: CapturePurpose = CapturePurpose.QUESTION) =
        recognizeReply("""{"questions":[${questions.joinToString(",")}]}""", purpose)

    /**
     * A new service is built on each call, so only the repository and asset store carry state
     * between calls.
     */
    private fun recognizeReply(reply: String, purpose: CapturePurpose = CapturePurpose.QUESTION) = runBlocking {
        RecognitionService(repository, assets, object : RecognitionReader {
            override suspend fun read(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?) =
                Json.parseToJsonElement(reply).jsonObject
        }).recognize(workspace, listOf(PhotoPage(image, image, 0)), purpose, skillRef = skill)
    }

    @Test
    fun decodesQuestionsAndRejectsBadOnesKeepingTheRawReply() {
        val draft = recognize(complete, unsure)
        assertEquals(listOf("q1", "q2"), draft.questions.map { it.id })
        assertEquals(listOf("4", "5"), draft.questions[0].options)
        // q2 lists no options, and that decodes to an empty list.
        assertEquals(emptyList<String>(), draft.questions[1].options)
        listOf(
            // An uncertain span in a COMPLETE question, a NEEDS_REVIEW question without a reason,
            // a span outside the captured pages, a duplicate id, and the question form for answers.
            { recognize(complete.replace(span("r1", "2+3=?"), span("r1", "2+3=?", true))) },
            { recognize(unsure.replace(""""reason":"smudge",""", "")) },
            { recognize(complete.replace(""""uncertain":false""", """"uncertain":false,"page":1""")) },
            { recognize(complete, complete) },
            { recognize(complete, purpose = CapturePurpose.ANSWER) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // The rejected replies are still kept as recognition-raw records; five are expected across
        // all six recognize calls made in this test.
        assertEquals(5, repository.records(workspace).count { it.ref.kind == "recognition-raw" })
    }

    @Test
    fun confirmedQuestionsJoinTheBatchQueue() {
        val draft = recognize(complete, unsure)
        // This service's reader throws if called, so confirming must work from the draft alone.
        val service = RecognitionService(repository, assets, object : RecognitionReader {
            override suspend fun read(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?) = error("not read")
        })
        // The unreadable mark must be replaced before the question can be confirmed.
        assertThrows(IllegalArgumentException::class.java) {
            // Keeping the unreadable mark unchanged in the correction is still rejected.
            service.confirmSelected(draft, listOf(QuestionSelection("q2", null, mapOf("r2" to "x□"))))
        }
        // The selections list q2 first, yet refs[1] holds q2's corrected text, so the returned
        // refs follow the draft's question order.
        val refs = service.confirmSelected(draft, listOf(QuestionSelection("q2", null, mapOf("r2" to "x2")), QuestionSelection("q1")))
        // Correcting r2 from "x□" to "x2" turns "x□=4" into "x2=4"; toString gives a quoted JSON
        // string, hence the trim.
        assertEquals("x2=4", repository.read(workspace, refs[1]).payload.getValue("questionText").toString().trim('"'))
        val queue = QuestionQueueStore(repository).enqueue(workspace, draft.ref, refs, skill)
        assertEquals(refs, queue.items.map { it.questionRef })
        // Enqueuing the confirmed refs writes exactly one question-queue record.
        assertEquals(1, repository.records(workspace).count { it.ref.kind == "question-queue" })
    }

    @Test
    fun eachCorrectionLandsWhereItsOwnSpanStood() {
        // The first correction writes the second span's text ahead of it; the second is still
        // patched in its own place.
        val draft = recognizeReply("""{"questionText":"1+2=3, 4+5=9","steps":[${span("a", "1+2")},${span("b", "4+5")}],"conditions":{},"missingQuestion":false,"questionRegions":[]}""")
        val service = RecognitionService(repository, assets, object : RecognitionReader {
            override suspend fun read(workspaceId: String, pages: List<PhotoPage>, purpose: CapturePurpose, taskId: String?) = error("not read")
        })
        val ref = service.confirm(draft, mapOf("a" to "4+5", "b" to "6+3"))
        // Trace: replacing a's "1+2" with "4+5" gives "4+5=3, 4+5=9"; a plain text search for b's
        // "4+5" would now hit the first occurrence, but b's own span is patched to "6+3", giving
        // "4+5=3, 6+3=9".
        assertEquals("4+5=3, 6+3=9", repository.read(workspace, ref).payload.getValue("questionText").toString().trim('"'))
    }
}
