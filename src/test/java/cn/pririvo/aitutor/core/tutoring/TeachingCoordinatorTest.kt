/*
 * Runs turns of the built-in skill bundle's flows through a TeachingCoordinator wired from real
 * stores in a temporary folder. setUp creates the workspace, reads the trusted EC keys, then
 * verifies, installs and activates the bundled zip; coordinator() joins records, skills, tools,
 * gateway and exports. Each test seeds student messages, drives start, advance, recordInput,
 * pause, recover or continueLocalExplicitly, and checks the task record's status and payload
 * fields. The config lambda always throws and modelAvailable is false, so any step that needs the
 * model ends in RESULT_UNKNOWN with issue codes recorded instead of a reply.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.exports.ExportScheduler
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.materials.MaterialReceipt
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelGateway
import cn.pririvo.aitutor.core.models.SecretStore
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.packages.BundleVerifier
import cn.pririvo.aitutor.skill.packages.SkillStore
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import cn.pririvo.aitutor.skill.tools.ToolExecutor
import cn.pririvo.aitutor.skill.tools.ToolRegistry
import cn.pririvo.aitutor.tutoring.teachingCoordinator
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Turns of the built-in bundle's flows through the coordinator, as AppGraph.teaching joins it. */
class TeachingCoordinatorTest {
    /**
     * TemporaryFolder gives each test a fresh root, so records and installed skills never carry
     * over between tests.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * These lateinit fields are assigned in setUp, which runs before each test.
     */
    private lateinit var records: StudyRepository
    private lateinit var skills: SkillStore
    private lateinit var keys: TrustedKeys
    private lateinit var workspace: String

    @Before fun setUp() {
        val root = folder.root.toPath()
        // Records live under root/learning, and coordinator() builds its AssetStore on that same
        // path so assets and records share one root.
        records = StudyRepository(root.resolve("learning"))
        // Made the way AppGraph makes its probe workspace.
        workspace = records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))
        // The built-in bundle as AppGraph.installInitialSkill installs it.
        val assets = Path.of("src/main/assets/skills")
        // Each entry of trusted-keys.json maps a signer id to a Base64 X.509-encoded EC public
        // key, decoded here into PublicKey objects for verification.
        keys = TrustedKeys(Json.parseToJsonElement(Files.readString(assets.resolve("trusted-keys.json"))).jsonObject.mapValues { (_, key) ->
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key.jsonPrimitive.content)))
        })
        skills = SkillStore(root.resolve("skills"))
        // The runtime capabilities list each registered tool's apiVersion, and verify checks the
        // bundle against them.
        val caps = RuntimeCapabilities(3, ToolRegistry.specs.mapValues { it.value.apiVersion })
        // Each call consumes the previous call's result, so verify, install and activate can only
        // run in this order.
        skills.activate(skills.install(BundleVerifier().verify(assets.resolve("initial.zip"), root.resolve("staging"), keys, caps)))
    }

    private fun coordinator(): TeachingCoordinator {
        val assets = AssetStore(folder.root.toPath().resolve("learning"))
        // Secret lookups return a fixed string and writes and deletes are ignored.
        val secrets = object : SecretStore {
            override fun put(alias: String, secret: String) = Unit
            override fun get(alias: String) = "stand-in-key"
            override fun delete(alias: String) = Unit
        }
        val gateway = ModelGateway(secrets, assets)
        // Ensuring materials does no work and returns an empty receipt.
        val materials = object : MaterialPort {
            override suspend fun ensure(workspaceId: String, taskId: String, blocks: List<ContentBlock>) = MaterialReceipt(emptyList(), emptyList())
        }
        // Export jobs get an id built from the snapshot id, and nothing is scheduled.
        val exports = object : ExportScheduler {
            override fun enqueue(workspaceId: String, snapshotId: String) = "work-$snapshotId"
        }
        // No model is ready in these turns, so no round reaches the gateway.
        val config: () -> ModelConfig = { error("No solver model is selected") }
        return teachingCoordinator(
            workspaceId = workspace,
            records = records,
            skills = skills,
            keys = keys,
            tools = ToolExecutor(HostToolBindings(records, materials).registry(), RecordCallLedger(records, workspace)),
            gateway = gateway,
            config = config,
            materials = materials,
            snapshots = SnapshotBuilder(records, assets),
            exports = exports,
            verifier = AnswerVerifier(GatewaySemanticReviewer(gateway, config)),
            modelAvailable = { false },
            write = { _, _ -> },
        )
    }

    /**
     * Builds a displayed student message as a revision-1 record with a random id, attached to the
     * given task.
     */
    private fun student(taskId: String, body: String) = RecordEnvelope(
        RecordRef("message", UUID.randomUUID().toString(), 1), workspace, taskId, now(),
        buildJsonObject {
            put("role", "student")
            put("displayed", true)
            put("body", body)
            put("response", "MESSAGE")
        },
    )

    /**
     * Reads the task's current record and fails the test if it does not exist.
     */
    private fun task(taskId: String) = checkNotNull(records.current(workspace, "task", taskId))

    @Test fun chatTurnAsksFirstThenAFailedModelRoundIsRecordedWithItsCode() = runBlocking {
        val coordinator = coordinator()
        val seed = student("t1", "解方程 2x+3=7")
        // start only sets up the task; advance with the seed message runs the first turn, which
        // asks the student something before any model round.
        coordinator.start(workspace, StudyIntent.PROBLEM, seed)
        val asked = coordinator.advance("t1", seed)
        assertEquals(TaskStatus.AWAITING_INPUT, asked.status)
        // Exactly one teacher message exists, and its promptId is the host's ask prompt.
        val ask = records.taskRecords(workspace, "t1").single { it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("teacher") }
        assertEquals(JsonPrimitive("host.ask"), ask.payload["promptId"])
        // The profile's subject binds the mathematics teacher.
        assertEquals(JsonPrimitive("mathematics"), task("t1").payload.getValue("teacherBinding").jsonObject["teacherId"])

        val reply = student("t1", "先移项得到 2x=4")
        // The reply is recorded first, and advance with it then runs the turn that needs the
        // model.
        coordinator.recordInput("t1", reply)
        val failed = coordinator.advance("t1", reply)
        // Because config throws, the request is never sent: the task ends RESULT_UNKNOWN, the
        // config failure is stored as INVALID_CONFIG, and _wait keeps that it was waiting for the
        // model.
        assertEquals(TaskStatus.RESULT_UNKNOWN, failed.status)
        assertEquals(JsonPrimitive("MODEL_REQUEST_NOT_SENT"), task("t1").payload["localIssueCode"])
        assertEquals(JsonPrimitive("INVALID_CONFIG"), task("t1").payload["modelFailureCode"])
        assertEquals(JsonPrimitive("model"), task("t1").payload.getValue("variables").jsonObject["_wait"])
    }

    @Test fun pausedTaskResumesWithTheNextInputAndARunningTaskRecoversAsUnknown() = runBlocking {
        val coordinator = coordinator()
        val seed = student("t2", "什么是函数的单调性？")
        coordinator.start(workspace, StudyIntent.PROBLEM, seed)
        coordinator.advance("t2", seed)
        // Pausing stores the status it left so a later input can resume from there; recovering a
        // paused task leaves it paused.
        assertEquals(TaskStatus.PAUSED, coordinator.pause("t2").status)
        assertEquals(JsonPrimitive("AWAITING_INPUT"), task("t2").payload["pausedFromStatus"])
        assertEquals(TaskStatus.PAUSED, coordinator.recover("t2").status)

        val reply = student("t2", "我觉得是函数值随自变量增大而增大")
        // The next input resumes the task, and its model round then fails the same way as in the
        // first test.
        assertEquals(TaskStatus.RESULT_UNKNOWN, coordinator.advance("t2", reply).status)
        // A process stopped in the middle of the model round leaves the task RUNNING.
        val stopped = task("t2").let { it.copy(ref = it.ref.copy(revision = it.ref.revision + 1), payload = JsonObject(it.payload + ("status" to JsonPrimitive("RUNNING")))) }
        records.appendBatch(workspace, listOf(stopped), "stopped-t2")
        // recover turns a RUNNING task into RESULT_UNKNOWN with MODEL_REQUEST_IN_FLIGHT, unlike
        // the MODEL_REQUEST_NOT_SENT code of a config failure.
        assertEquals(TaskStatus.RESULT_UNKNOWN, coordinator.recover("t2").status)
        assertEquals(JsonPrimitive("MODEL_REQUEST_IN_FLIGHT"), task("t2").payload["localIssueCode"])
    }

    @Test fun toolStepSavesThePracticesOfTheVerifiedDraft() = runBlocking {
        val coordinator = coordinator()
        val seed = student("t3", "求 f(x)=x^2 的最小值")
        coordinator.start(workspace, StudyIntent.PROBLEM, seed)
        coordinator.advance("t3", seed)
        // The task as a published SOLUTION leaves it: waiting on the practice tool with its verified draft.
        val current = task("t3")
        // One practice with a stem, a knowledge id, an answer and a rubric, placed under the
        // draft's data.practices for the tool step.
        val practice = buildJsonObject {
            put("id", "p1")
            put("stem", buildJsonArray { add(buildJsonObject { put("type", "text"); put("markdown", "求 g(x)=x^2+1 的最小值") }) })
            put("knowledgeIds", buildJsonArray { add(JsonPrimitive("senior.math.functions")) })
            put("answer", buildJsonArray { add(buildJsonObject { put("type", "text"); put("markdown", "最小值为 1") }) })
            put("rubric", buildJsonObject { put("answer", "1") })
        }
        // The verified draft carries the task's own requestId, which ties it to the task's current
        // request.
        val draft = RecordEnvelope(RecordRef("verified-draft", "d3", 1), workspace, "t3", now(), buildJsonObject {
            put("hostVerified", true)
            put("promptId", "problem.guide")
            put("requestId", current.payload.getValue("requestId"))
            put("draft", buildJsonObject {
                put("mode", "SOLUTION")
                put("blocks", buildJsonArray { add(buildJsonObject { put("type", "text"); put("markdown", "最小值为 0") }) })
                put("sections", buildJsonObject {})
                put("conceptIds", buildJsonArray {})
                put("methodIds", buildJsonArray {})
                put("data", buildJsonObject { put("practices", buildJsonArray { add(practice) }) })
                put("requestedCompletion", false)
            })
        })
        // The task is moved by hand to the practice node, paused and waiting on a tool, with
        // verifiedDraftRef pointing at the draft.
        val waiting = current.copy(
            ref = current.ref.copy(revision = current.ref.revision + 1),
            payload = JsonObject(current.payload + mapOf(
                "nodeId" to JsonPrimitive("practice"),
                "variables" to buildJsonObject { put("_wait", "tool") },
                "status" to JsonPrimitive("PAUSED"),
                "verifiedDraftRef" to Json.encodeToJsonElement(RecordRef.serializer(), draft.ref),
            )),
        )
        // The draft and the task revision are appended together in one batch.
        records.appendBatch(workspace, listOf(draft, waiting), "published-t3")

        // Continuing locally runs the waiting tool step without the model.
        coordinator.continueLocalExplicitly("t3")
        val saved = records.taskRecords(workspace, "t3")
        // Exactly one tool-result record exists and it reports ok, next to a saved practice-batch
        // record.
        assertEquals(JsonPrimitive("ok"), saved.single { it.ref.kind == "tool-result" }.payload["status"])
        assertTrue(saved.any { it.ref.kind == "practice-batch" })
        // The flow went on to its closing generation, which waits for the model.
        assertEquals(JsonPrimitive("complete"), task("t3").payload["nodeId"])
    }
}
