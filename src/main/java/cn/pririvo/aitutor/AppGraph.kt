/*
 * Builds and holds every service the app uses in one process-wide object. Record, asset, backup
 * and delete services share the "learning" directory under the no-backup root. Model settings come
 * from preferences plus a keystore secret store. Eager properties initialize top to bottom, so the
 * initial skill is installed before the init block recovers each workspace. Lazy ones such as
 * teachingKeys, backups and recognition are built on first use. Per-workspace services are rebuilt
 * on each call, and the selected model is re-read through lambdas. examGrader, discoverModels and
 * checkModelPort are vars and can be reassigned after construction.
 */
package cn.pririvo.aitutor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelStore
import cn.pririvo.aitutor.capture.PhotoImport
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.copy.loadUiCopy
import cn.pririvo.aitutor.core.backup.BackupService
import cn.pririvo.aitutor.core.backup.DeleteService
import cn.pririvo.aitutor.core.backup.DesktopV1Importer
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.library.CorrectionService
import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.models.CapabilityProbe
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelDiscovery
import cn.pririvo.aitutor.core.models.ModelGateway
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.SecretStore
import cn.pririvo.aitutor.core.practice.AssessmentService
import cn.pririvo.aitutor.core.recognition.GatewayRecognitionReader
import cn.pririvo.aitutor.core.recognition.RecognitionResources
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.review.ReviewService
import cn.pririvo.aitutor.core.tutoring.AnswerVerifier
import cn.pririvo.aitutor.core.tutoring.GatewaySemanticReviewer
import cn.pririvo.aitutor.core.tutoring.LearningCatalog
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.core.updates.HttpsSkillSource
import cn.pririvo.aitutor.core.updates.SkillUpdateService
import cn.pririvo.aitutor.exam.ExamGrader
import cn.pririvo.aitutor.exam.GatewayExamGrader
import cn.pririvo.aitutor.exports.LongImageExporter
import cn.pririvo.aitutor.exports.WorkManagerExportScheduler
import cn.pririvo.aitutor.learning.ChatSessionStore
import cn.pririvo.aitutor.learning.GenerationKeepAlive
import cn.pririvo.aitutor.learning.LearningViewModel
import cn.pririvo.aitutor.materials.AndroidMaterialPort
import cn.pririvo.aitutor.materials.FigureRenderer
import cn.pririvo.aitutor.materials.MaterialRenderer
import cn.pririvo.aitutor.models.KeystoreSecretStore
import cn.pririvo.aitutor.models.ModelConfigRepository
import cn.pririvo.aitutor.profile.GradeUpgradeCoordinator
import cn.pririvo.aitutor.profile.ProfileRepository
import cn.pririvo.aitutor.review.ReviewReminder
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.packages.BundleVerifier
import cn.pririvo.aitutor.skill.packages.SkillStore
import cn.pririvo.aitutor.skill.packages.TeachingBundleLoader
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import cn.pririvo.aitutor.skill.tools.ToolRegistry
import cn.pririvo.aitutor.tutoring.AndroidToolBindings
import cn.pririvo.aitutor.tutoring.TaskRecovery
import cn.pririvo.aitutor.tutoring.teachingCoordinator
import java.nio.file.Files
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Comparator
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 进程内组合根。 */
class AppGraph(
    context: Context,
    val records: StudyRepository = StudyRepository(
        context.noBackupFilesDir.toPath().toRealPath().resolve("learning"),
    ),
    val skills: SkillStore = SkillStore(
        context.noBackupFilesDir.toPath().toRealPath().resolve("skills"),
    ),
) {
    /**
     * Symlinks are resolved once here. Every private subdirectory (learning, model-probes,
     * skill-updates) is resolved from this real path.
     */
    private val privateRoot = context.noBackupFilesDir.toPath().toRealPath()
    /**
     * One secret store is shared by the model repository, the main gateway, model discovery and
     * the probe gateways.
     */
    val secrets: SecretStore = KeystoreSecretStore(context)
    val models = ModelConfigRepository(
        context.getSharedPreferences("models", Context.MODE_PRIVATE),
        secrets,
    )
    val uiCopy: UiCopy = loadUiCopy(context.assets)
    internal val generation = GenerationKeepAlive(context)
    /**
     * Held by the graph rather than by an activity, so anything stored here lives as long as this
     * object.
     */
    val learningViewModels = ViewModelStore()
    val assets = AssetStore(privateRoot.resolve("learning"))
    val longImageExporter = LongImageExporter(context, records, assets, uiCopy)
    val exportScheduler = WorkManagerExportScheduler(context, records, assets)
    /**
     * Declared lazy, but the bare reference in the init block forces creation at startup.
     */
    val backups by lazy { BackupService(privateRoot.resolve("learning"), skills, teachingKeys, updateCapabilities, {}) }
    val desktopImporter by lazy { DesktopV1Importer(backups) }
    val deletions by lazy { DeleteService(privateRoot.resolve("learning"), {}) }
    val corrections = CorrectionService(records)
    val snapshots = SnapshotBuilder(records, assets)
    val figureRenderer = FigureRenderer(assets)
    val materialRenderer = MaterialRenderer(context, assets)
    val materials: MaterialPort = AndroidMaterialPort(materialRenderer)
    val modelGateway = ModelGateway(secrets, assets)
    val photos = PhotoImport(context, assets)
    val chatSessions = ChatSessionStore(context.getSharedPreferences("chat-sessions", Context.MODE_PRIVATE))
    /**
     * The vision model and the active workspace's resources are resolved inside lambdas when the
     * reader needs them, so a missing selection or workspace fails then, not here. Each resolution
     * binds a fresh task.
     */
    val recognition by lazy {
        RecognitionService(
            records,
            assets,
            GatewayRecognitionReader(
                gateway = modelGateway,
                model = { checkNotNull(models.selected(ModelRole.VISION)) },
                resources = {
                    recognitionResourcesFor(checkNotNull(profiles.activeWorkspace()), skills.active())
                },
            ),
        )
    }
    /**
     * A var, so it can be replaced. The solver model is re-read on each grading. The bundle lambda
     * binds the (workspace, exam) key before asking for its teaching bundle, the order used for
     * every teaching lookup in this class.
     */
    var examGrader: ExamGrader = GatewayExamGrader(
        gateway = modelGateway,
        config = {
            checkNotNull(models.selected(ModelRole.SOLVER)) {
                "请先选择通过检测的解题模型"
            }
        },
        bundle = { workspaceId, examId ->
            val key = TaskKey(workspaceId, examId)
            skills.bind(key)
            skills.teaching(key, teachingKeys, updateCapabilities)
        },
    )

    /**
     * Capability probes get their own repository and asset store under a separate root, so probe
     * writes stay out of the learner's records.
     */
    private val probeRoot = privateRoot.resolve("model-probes")
    private val probeRecords = StudyRepository(probeRoot)
    private val probeAssets = AssetStore(probeRoot)
    /**
     * Created once per install and remembered in a file. The first call creates a senior-stage,
     * grade 1 maths workspace and writes its id without a trailing newline. Later processes read
     * the exact id back.
     */
    private val probeWorkspace by lazy {
        val id = probeRoot.resolve("workspace-id")
        if (Files.exists(id)) {
            String(Files.readAllBytes(id), Charsets.UTF_8)
        } else {
            probeRecords.createWorkspace(
                LearnerContext(Stage.SENIOR, 1, "数学", emptySet()),
            ).also { Files.write(id, it.toByteArray(Charsets.UTF_8)) }
        }
    }
    /**
     * A var. A new discovery object is built for every call.
     */
    var discoverModels: suspend (ModelConfig) -> ModelCatalog =
        { config -> ModelDiscovery(secrets).discover(config) }
    /**
     * Each check builds a new gateway over the probe assets. Reading probeWorkspace here triggers
     * the one-time probe workspace creation on the first check.
     */
    var checkModelPort: suspend (ModelConfig, ModelRole) -> ProbeReport =
        { config, role ->
            CapabilityProbe(
                gateway = ModelGateway(secrets, probeAssets),
                assets = probeAssets,
                workspaceId = probeWorkspace,
            ).check(config, role)
        }
    /**
     * Profile validation and subject normalisation are delegated to the learning catalog for the
     * profile's stage, which comes from the currently active skill.
     */
    val profiles = ProfileRepository(
        records,
        context.getSharedPreferences("profiles", Context.MODE_PRIVATE),
        { learningCatalog(it.stage).validate(it) },
        { learningCatalog(it.stage).normalizeSubject(it) },
    )
    internal val gradeUpgrades by lazy { GradeUpgradeCoordinator(profiles, uiCopy) }
    /**
     * Any failure while building the review service or reading its options falls back to an empty
     * map instead of propagating into the reminder.
     */
    val reminder = ReviewReminder(
        context,
        records,
        uiCopy,
        names = { workspaceId ->
            runCatching { reviews(workspaceId).options().knowledgeNames }.getOrElse { emptyMap() }
        },
    )

    // 安装失败时保留失败结果，不中断启动。
    val initialSkill = runCatching { installInitialSkill(context) }

    /**
     * Maps each key id in the bundled JSON to an EC public key decoded from base64 X.509 text.
     * Parsing happens once, on first access, and a malformed entry throws at that point.
     */
    val teachingKeys by lazy {
        val keys = context.assets.open("skills/trusted-keys.json").bufferedReader().use {
            Json.parseToJsonElement(it.readText()).jsonObject
        }
        TrustedKeys(keys.mapValues { (_, value) ->
            val encoded = Base64.getDecoder().decode(value.jsonPrimitive.content)
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))
        })
    }
    /**
     * Engine API 3 plus each registered tool's API version, keyed by tool name. learningCatalog
     * and installInitialSkill rebuild the same values locally.
     */
    val updateCapabilities = RuntimeCapabilities(
        engineApi = 3,
        tools = ToolRegistry.specs.mapValues { (_, spec) -> spec.apiVersion },
    )

    /**
     * Runs after every property declared above it and before updateSettings and the lazy delegates
     * below. Nothing here may touch those.
     */
    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Chat sessions are flushed whenever any activity stops. The other callbacks are
                // deliberately empty.
                override fun onActivityStopped(activity: Activity) = chatSessions.flushInBackground()
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            },
        )
        // 启动时恢复未完成的写入并清理维护标记。
        backups
        // Record recovery runs for every known workspace before any export request is rescheduled.
        profiles.workspaceIds().forEach(records::recover)
        // Export requests left unfinished by the last process are scheduled again.
        profiles.workspaceIds().forEach(exportScheduler::recoverPending)
        // A leftover rebuild marker is removed for each workspace. A failed delete is swallowed so
        // startup continues.
        profiles.workspaceIds().forEach { workspaceId ->
            val marker = privateRoot.resolve("learning/workspaces/$workspaceId/maintenance-rebuild.json")
            if (Files.exists(marker)) {
                runCatching { Files.deleteIfExists(marker) }
            }
        }
        // Only the active workspace is reconciled. A failure is logged and startup carries on.
        profiles.activeWorkspace()?.let { workspace ->
            runCatching { gradeUpgrades.reconcile(workspace) }
                .onFailure { Log.e("GradeUpgrade", "Automatic grade upgrade was skipped", it) }
        }
    }

    /**
     * Initialized after the init block, so startup code cannot read it.
     */
    val updateSettings = context.getSharedPreferences("skill-updates", Context.MODE_PRIVATE)
    val skillSource by lazy { HttpsSkillSource(teachingKeys) }
    val skillUpdates by lazy {
        SkillUpdateService(
            store = skills,
            source = skillSource,
            keys = teachingKeys,
            caps = updateCapabilities,
            root = privateRoot.resolve("skill-updates"),
        )
    }
    val teachingTools by lazy { AndroidToolBindings(records, materials, figureRenderer) }
    /**
     * Passes the teaching function reference, so a coordinator is built per workspace only when
     * recovery asks for one.
     */
    val taskRecovery by lazy { TaskRecovery(records, ::teaching) }

    /**
     * Uses a fixed workspace id and a task id derived from the active skill's hash. Repeated calls
     * under one skill reuse the same key, for example "learning-options-<hash>". Activating a
     * different skill yields a new key.
     */
    internal fun learningCatalog(stage: Stage): LearningCatalog {
        val key = TaskKey(
            "00000000-0000-0000-0000-000000000001",
            "learning-options-${skills.active().sha256}",
        )
        skills.bind(key)
        val bundle = skills.teaching(
            key,
            teachingKeys,
            RuntimeCapabilities(
                engineApi = 3,
                tools = ToolRegistry.specs.mapValues { (_, spec) -> spec.apiVersion },
            ),
        )
        return LearningCatalog(bundle, stage)
    }

    /**
     * Each call binds a new random task to the given skill ref, which need not be the active
     * skill. requireNotNull throws IllegalArgumentException when the bundle has no recognition
     * instruction.
     */
    private fun recognitionResourcesFor(
        workspaceId: String,
        skillRef: SkillRef,
    ): RecognitionResources {
        val taskId = "recognition-${UUID.randomUUID()}"
        val key = TaskKey(workspaceId, taskId)
        skills.bindImported(key, skillRef)
        val bundle = skills.teaching(key, teachingKeys, updateCapabilities)
        val instruction = requireNotNull(bundle.recognitionInstruction)
        return RecognitionResources(instruction, skillRef)
    }

    /**
     * Unlike the lazy recognition property, resources are resolved once, right now, so binding or
     * instruction errors surface from this call. The returned service reuses them, while the
     * vision model is still looked up per read.
     */
    fun recognitionFor(workspaceId: String, skillRef: SkillRef): RecognitionService {
        val resources = recognitionResourcesFor(workspaceId, skillRef)
        return RecognitionService(
            records,
            assets,
            GatewayRecognitionReader(
                gateway = modelGateway,
                model = { checkNotNull(models.selected(ModelRole.VISION)) },
                resources = { resources },
            ),
        )
    }

    /**
     * Calls whatever checkModelPort currently holds, so a reassigned port is picked up.
     */
    suspend fun checkModel(config: ModelConfig, role: ModelRole) =
        checkModelPort(config, role)

    /**
     * Builds a new coordinator on every call. The same solver lambda feeds both the coordinator
     * and the semantic answer reviewer.
     */
    fun teaching(workspaceId: String): TeachingCoordinator {
        // The model is looked up again on every call, so a model selected later takes effect.
        // modelAvailable checks the same selection without throwing.
        val solver = {
            checkNotNull(models.selected(ModelRole.SOLVER)) {
                "请先选择通过检测的解题模型"
            }
        }
        return teachingCoordinator(
            workspaceId = workspaceId,
            records = records,
            skills = skills,
            keys = teachingKeys,
            tools = teachingTools.executor(records, workspaceId),
            gateway = modelGateway,
            config = solver,
            materials = materials,
            snapshots = snapshots,
            exports = exportScheduler,
            verifier = AnswerVerifier(GatewaySemanticReviewer(modelGateway, solver)),
            modelAvailable = { models.selected(ModelRole.SOLVER) != null },
        )
    }

    /**
     * Like assessments below, each call builds a fresh teaching coordinator for the workspace.
     * learning does not place its view model in learningViewModels.
     */
    fun reviews(workspaceId: String) = ReviewService(records, teaching(workspaceId))
    fun assessments(workspaceId: String) = AssessmentService(records, teaching(workspaceId))
    fun learning(workspaceId: String): LearningViewModel = LearningViewModel(this, workspaceId)

    /**
     * Copies the bundled zip to a temp file. It verifies the zip against the trusted keys and
     * runtime capabilities, checks that it loads, then installs it. The install is activated only
     * when newer than the current skill. The temp zip and the staging directory are removed in
     * finally blocks, even when a step throws.
     */
    private fun installInitialSkill(context: Context): SkillRef {
        // Splits on dots and turns non-numeric segments into 0, so "2.1.beta" becomes [2, 1, 0].
        fun version(value: String) = value.split('.').map { it.toIntOrNull() ?: 0 }

        // Null when no skill is active yet or the lookup fails. Either case makes the bundled
        // skill count as newer.
        val current = runCatching { skills.active() }.getOrNull()
        val cache = context.cacheDir.toPath().toRealPath().resolve("skill-install")
        Files.createDirectories(cache)
        val bundle = Files.createTempFile(cache, "initial-", ".zip")
        try {
            context.assets.open("skills/initial.zip").use { input ->
                Files.newOutputStream(bundle).use { output -> input.copyTo(output) }
            }
            val keys = context.assets.open("skills/trusted-keys.json").bufferedReader().use {
                Json.parseToJsonElement(it.readText()).jsonObject
            }.mapValues { (_, encoded) ->
                KeyFactory.getInstance("EC").generatePublic(
                    X509EncodedKeySpec(Base64.getDecoder().decode(encoded.jsonPrimitive.content)),
                )
            }
            val runtime = RuntimeCapabilities(
                engineApi = 3,
                tools = ToolRegistry.specs.mapValues { (_, spec) -> spec.apiVersion },
            )
            // Verification unpacks into a staging directory under the cache. That directory is
            // deleted in the inner finally.
            val verified = BundleVerifier().verify(bundle, cache, TrustedKeys(keys), runtime)
            try {
                // If loading throws, install is never reached, so a bundle that fails to load is
                // not installed.
                TeachingBundleLoader().load(verified)
                val installed = skills.install(verified)
                val currentVersion = current?.let { version(it.version) }
                val initialVersion = version(installed.version)
                // 首个不同的版本段决定内置技能是否更新。
                val initialIsNewer = currentVersion == null || run {
                    val index = (0 until maxOf(currentVersion.size, initialVersion.size)).firstOrNull { index ->
                        currentVersion.getOrElse(index) { 0 } != initialVersion.getOrElse(index) { 0 }
                    }
                    index != null && initialVersion.getOrElse(index) { 0 } > currentVersion.getOrElse(index) { 0 }
                }
                if (initialIsNewer) {
                    skills.activate(installed)
                }
                // The else branch is reached only when current was non-null, because a null
                // current forces initialIsNewer.
                return if (initialIsNewer) installed else requireNotNull(current)
            } finally {
                // Reverse path order lists children before their parent directory, so files are
                // deleted before the directories holding them.
                Files.walk(verified.stagingDir).use { walked ->
                    walked.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
                }
            }
        } finally {
            Files.deleteIfExists(bundle)
        }
    }

    /**
     * Blank bodies fail with IllegalArgumentException, and a missing active workspace fails with
     * IllegalStateException.
     */
    fun saveDraft(body: String): RecordRef {
        require(body.isNotBlank())
        val workspace = checkNotNull(profiles.activeWorkspace())
        val learner = profiles.profileRecord(workspace)
        val id = UUID.randomUUID().toString()
        // Each draft gets a new random id, reused as the record id and inside the batch label. Its
        // record version is always 1.
        val ref = RecordRef("draft", id, 1)
        val envelope = RecordEnvelope(
            ref,
            workspace,
            id,
            OffsetDateTime.now().toString(),
            buildJsonObject {
                put("body", body)
                // Copies the learner profile payload as it is at save time, so later profile edits
                // do not change saved drafts.
                put("learnerSnapshot", learner.payload)
            },
        )
        // The draft is written as a single-record batch labelled "draft-" plus its id.
        records.appendBatch(workspace, listOf(envelope), "draft-$id")
        return envelope.ref
    }
}
