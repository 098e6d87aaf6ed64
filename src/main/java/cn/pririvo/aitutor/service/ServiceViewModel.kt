/*
 * Keeps all screen state for a tutoring client in one MutableStateFlow and turns user actions into
 * ApiClient calls whose results are written back into that flow. Most actions go through execute,
 * which runs them one at a time on an IO coroutine scope, and loadHome reloads account, learning
 * and money data after most changes. A paid learning request is quoted first, then confirmed in
 * startQuotedRun, where the RunCoordinator keeps a checkpoint. observe then launches a
 * RunStreamFollower, which passes events to applyRunEvent and ends in finishRun. A separate
 * profileObserver job streams profile changes with backoff, and study and review each keep a saved
 * copy of the workspace fields.
 */
package cn.pririvo.aitutor.service

import cn.pririvo.aitutor.copy.UiCopy
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

/**
 * The callbacks let the caller decide where drafts, the pending photo path and the pending payment
 * order are stored for each profile. Their defaults store nothing and load empty values, so a view
 * model built without them starts every profile blank. runStores maps a profile id to the RunStore
 * given to each RunCoordinator.
 */
class ServiceViewModel(
    val api: ApiClient,
    private val deviceId: String,
    internal val copy: UiCopy,
    private val runStores: (String) -> RunStore,
    private val saveDraft: (profile: String, question: String, attempt: String) -> Unit = { _, _, _ -> },
    private val loadDraft: (profile: String) -> Pair<String, String> = { "" to "" },
    private val savePhoto: (profile: String, path: String?) -> Unit = { _, _ -> },
    private val loadPhoto: (profile: String) -> String? = { null },
    private val savePayment: (profile: String, order: String?) -> Unit = { _, _ -> },
    private val loadPayment: (profile: String) -> String? = { null },
    private val clearExamDraft: (key: String) -> Unit = {},
) {
    // The session is read once here. The draft and photo path below are restored only when its
    // scope is "learning", so any other scope starts with empty text and no image.
    private val restoredSession = api.session()
    private val restoredDraft = restoredSession
        ?.takeIf { it.scope == "learning" }
        ?.profileId
        ?.let(loadDraft)
        ?: ("" to "")
    // SupervisorJob keeps the scope alive when one child fails, so a failed stream or action does
    // not stop later launches. ApiClient methods are called from plain functions such as loadHome,
    // which is why the work runs on Dispatchers.IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Internal so that other classes handed this view model can write it; outside readers get the
    // read-only state below.
    internal val mutable = MutableStateFlow(
        ServiceUiState(
            session = restoredSession, question = restoredDraft.first, attempt = restoredDraft.second,
            pendingImagePath = restoredSession
                ?.takeIf { it.scope == "learning" }
                ?.profileId
                ?.let(loadPhoto)
                .orEmpty()
        )
    )
    val state: StateFlow<ServiceUiState> = mutable.asStateFlow()

    // The job that follows the current run's event stream; cancelled whenever a new run, a task
    // switch or a privacy block makes that stream irrelevant.
    private var observer: Job? = null
    // The job that loops on api.profileEvents for the learning profile; only one may be active at
    // a time.
    private var profileObserver: Job? = null
    // Counts applied profile updates. A one-shot load reads it before its network call and drops
    // its result if the count moved in the meantime.
    @Volatile private var profileEpoch = 0L
    // The last run finishRun handled. observe will not reattach to it, and showWorkspace no longer
    // treats it as an active run.
    @Volatile private var finishedRunId: String? = null

    // Only a learning session gets a coordinator. With none, startQuotedRun fails its checkNotNull
    // and observe does nothing.
    internal var coordinator: RunCoordinator? = api.session()
        ?.takeIf { it.scope == "learning" }
        ?.profileId
        ?.let { RunCoordinator(api, runStores(it)) }

    init {
        // refresh goes through execute, so a restored session starts with busy set until the first
        // reload ends.
        if (api.session() != null) refresh()
    }

    fun clearError() = mutable.update { it.copy(error = null) }

    // Runs one user action at a time. A call made while another is busy is dropped silently, and
    // the busy check and the busy flag are set under the same lock. runExecute shows failures and
    // always clears busy afterwards.
    @Synchronized private fun execute(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        mutable.update {
            // Clearing error and notice here means any message shown afterwards belongs to this
            // action.
            it.copy(busy = true, error = null, notice = null)
        }
        scope.launch { runExecute(block) }
    }

    // The defaults read the current values, so edit(attempt = x) keeps the question. Any edit
    // drops the confirmation that submitQuestion requires. The draft is saved under the client's
    // session profile, not under the state's session.
    fun edit(question: String = mutable.value.question, attempt: String = mutable.value.attempt) {
        mutable.update {
            it.copy(question = question, attempt = attempt, confirmed = false)
        }
        api.session()?.profileId?.let { saveDraft(it, question, attempt) }
    }

    fun confirmText(value: Boolean) = mutable.update { it.copy(confirmed = value) }

    fun chooseTeacher(id: String) = mutable.update { it.copy(teacherId = id) }

    fun chooseIntent(value: String) = mutable.update { it.copy(intent = value) }

    fun sendLoginCode(phone: String, notice: Boolean) = execute {
        // The challenge id stored below is what login needs; sending a new code replaces it.
        val challenge = api.challenge(phone, deviceId, notice)
        mutable.update { it.copy(challengeId = challenge.id, notice = copy.get("service.login.codeSent")) }
    }

    fun login(code: String, revokeDevice: String = "") = execute {
        val challenge = mutable.value.challengeId
        check(challenge.isNotBlank()) { "LOGIN_CODE_REQUIRED" }
        val session = try {
            api.login(challenge, code, deviceId, revokeDevice)
        } catch (error: ApiException) {
            // Only the device-limit error is handled here. The user is shown the device list and
            // the session is left unchanged, so a second login call can pass the device to revoke.
            if (error.code != "device_limit") {
                throw error
            }
            val devices = api.loginDevices(challenge, code, deviceId)
            mutable.update { it.copy(deviceChoices = devices, notice = copy.get("service.login.chooseDevice")) }
            return@execute
        }
        // The old profile loop must stop, because observeProfile will not start a new one while
        // the old job is still active.
        profileObserver?.cancel()
        coordinator = session.takeIf { it.scope == "learning" }
            ?.let { RunCoordinator(api, runStores(it.profileId)) }
        val draft = session.takeIf { it.scope == "learning" }?.profileId?.let(loadDraft) ?: ("" to "")
        // The whole state is replaced, so privacy, management, wallet and workspace data from a
        // previous account are dropped. busy stays true because this execute block is still
        // running.
        mutable.update {
            ServiceUiState(
                session = session, question = draft.first, attempt = draft.second,
                pendingImagePath = session.takeIf { it.scope == "learning" }?.profileId?.let(loadPhoto).orEmpty(), busy = true
            )
        }
        // loadHome runs first because it loads privacy requests, and both observers below refuse
        // to start while a request blocks study.
        loadHome()
        observeProfile()
        observe()
    }

    fun logout() = execute {
        // Both jobs are cancelled before the logout call so neither can write into the state after
        // it is reset below.
        observer?.cancel()
        profileObserver?.cancel()
        try {
            api.logout(mutable.value.management)
        } finally {
            coordinator = null
            studyWorkspace = null
            reviewWorkspace = null
            requestedReviewWorkspace = null
            mutable.value = ServiceUiState()
        }
    }

    fun refresh() = execute {
        try {
            // A failed renewal skips the loads, but the finally block below still restarts the
            // observers. A failure inside loadMoney is swallowed by runCatching, so it never
            // becomes the action's error.
            api.renewLearningSession()
            loadHome()
            mutable.value.management
                ?.takeIf(UserSession::valid)
                ?.let { management -> runCatching { loadMoney(management) } }
        } finally {
            observeProfile()
            // observeProfile checks for a running job itself; observe is guarded here so an active
            // run stream is not torn down and restarted.
            if (observer?.isActive != true) {
                observe()
            }
        }
    }

    // The state holds at most one profile. A teacher picked for the old stage is cleared when the
    // stage changes, unless a task is open. For example, moving from one stage to another with a
    // blank taskId sets teacherId to "".
    private fun withLearningProfile(
        state: ServiceUiState,
        profile: StudentProfile?
    ): ServiceUiState = state.copy(
        profiles = listOfNotNull(profile),
        teacherId = if (state.taskId.isBlank() && state.currentProfile?.stage != profile?.stage) {
            ""
        } else {
            state.teacherId
        }
    )

    // Compares against the session in the state, not the client. It turns false after logout, an
    // account switch or a session reset, which stops pending profile writes.
    private fun isLearningProfile(snapshot: UserSession): Boolean {
        val current = mutable.value.session
        return current?.scope == "learning" &&
            current.profileId == snapshot.profileId &&
            current.accountId == snapshot.accountId
    }

    // @Synchronized shares the instance lock with execute and the workspace methods. Stream
    // updates pass no expectedEpoch and always apply. For example, a load reads epoch 3, a stream
    // event then applies and makes it 4, and the load's later result, still expecting 3, is
    // dropped.
    @Synchronized private fun applyLearningProfile(
        snapshot: UserSession,
        profile: StudentProfile?,
        expectedEpoch: Long? = null
    ) {
        if (!isLearningProfile(snapshot)) {
            return
        }
        if (expectedEpoch != null && expectedEpoch != profileEpoch) {
            return
        }
        profileEpoch += 1
        mutable.update { state -> withLearningProfile(state, profile) }
    }

    internal fun loadLearningProfile(snapshot: UserSession) {
        // The epoch is read before api.profiles() so that any update arriving during the call is
        // detected.
        val epoch = profileEpoch
        applyLearningProfile(
            snapshot = snapshot,
            profile = api.profiles().firstOrNull { it.id == snapshot.profileId },
            expectedEpoch = epoch
        )
    }

    @Synchronized private fun observeProfile() {
        // Starts nothing without a learning session, while a loop is already running, or while a
        // privacy request blocks study.
        val snapshot = api.session()?.takeIf { it.scope == "learning" } ?: return
        if (profileObserver?.isActive == true) {
            return
        }
        if (mutable.value.privacy.any(PrivacyRequest::blocksStudy)) {
            return
        }
        profileObserver = scope.launch {
            // Kept so the event callback can check cancellation and end the stream by answering
            // false.
            val owner = coroutineContext[Job]!!
            var backoffMillis = 1_000L
            while (owner.isActive && isLearningProfile(snapshot)) {
                try {
                    api.profileEvents(snapshot.profileId) { profile ->
                        if (owner.isActive && isLearningProfile(snapshot)) {
                            if (profile.id == snapshot.profileId) {
                                applyLearningProfile(snapshot, profile)
                                // A received event resets the wait, so the next reconnect after a
                                // healthy stream waits 1 s again.
                                backoffMillis = 1_000L
                            }
                            true
                        } else {
                            false
                        }
                    }
                } catch (error: ApiException) {
                    // Client errors other than 408 and 429 end the loop for good. Timeouts, rate
                    // limits, server errors and any other exception fall through to the delay and
                    // retry.
                    if (error.status in 400..499 && error.status !in setOf(408, 429)) {
                        // The client has dropped its session: clear it from the visible state.
                        if (error.status == 401 && api.session() == null) {
                            mutable.update { state ->
                                if (isLearningProfile(snapshot)) {
                                    state.copy(session = null)
                                } else {
                                    state
                                }
                            }
                        }
                        break
                    }
                } catch (error: CancellationException) {
                    // Rethrown ahead of the catch-all, so cancelling profileObserver ends the loop
                    // instead of being swallowed and retried.
                    throw error
                } catch (_: Exception) {
                }
                // The wait also applies after a stream ends normally. It doubles each time and is
                // capped: 1, 2, 4, 8, 16, then 30 s instead of 32.
                delay(backoffMillis)
                backoffMillis = (backoffMillis * 2).coerceAtMost(30_000L)
            }
        }
    }

    internal fun loadHome() {
        // The session is captured once. If the profile changes during the loads, every write below
        // is skipped.
        val snapshot = api.session() ?: return
        // Applies a change only while both the client session and the state's session still carry
        // the captured profile id.
        fun update(transform: (ServiceUiState) -> ServiceUiState) {
            mutable.update { state ->
                state.takeIf {
                    api.session()?.profileId == snapshot.profileId &&
                        it.session?.profileId == snapshot.profileId
                }?.let(transform) ?: state
            }
        }
        update { it.copy(session = snapshot) }
        var error: String? = null
        // Each section fails on its own without stopping the others. Only the first failure's
        // message is kept and shown at the end.
        fun load(block: () -> Unit) {
            try {
                block()
            } catch (failure: Exception) {
                if (error == null) error = serviceErrorMessage(copy, failure)
            }
        }
        // An expired management session counts as none.
        val management = mutable.value.management?.takeIf(UserSession::valid)
        // Privacy requests need a verified management session, except in closed_readonly scope,
        // where they load without one.
        if (management != null || snapshot.scope == "closed_readonly") {
            load {
                val privacy = api.privacyRequests(management)
                update { it.copy(privacy = privacy) }
            }
        }
        if (mutable.value.privacy.any(PrivacyRequest::blocksStudy)) {
            // Study is blocked: stop live updates and load only account data.
            observer?.cancel()
            profileObserver?.cancel()
            // management may be null here, so the account data then loads without a management
            // session.
            load {
                val wallet = api.wallet(management)
                update { it.copy(wallet = wallet) }
            }
            load {
                val bills = api.bills(management)
                update { it.copy(bills = bills) }
            }
            management?.let { load { loadMoney(it) } }
            update {
                it.copy(
                    teachers = emptyList(),
                    result = "",
                    resultContent = "",
                    dialogueSubmission = null,
                    history = emptyList(),
                    error = error
                )
            }
            return
        }
        // A closed_readonly account gets only read-only money lists. Management, profiles and all
        // study data are cleared, and the method returns before any learning data loads.
        if (snapshot.scope == "closed_readonly") {
            load {
                val wallet = api.wallet()
                update { it.copy(wallet = wallet) }
            }
            load {
                val bills = api.bills()
                update { it.copy(bills = bills) }
            }
            load {
                val orders = api.readonlyOrders()
                update { it.copy(orders = orders) }
            }
            load {
                val refunds = api.readonlyRefunds()
                update { it.copy(refunds = refunds) }
            }
            load {
                val invoices = api.readonlyInvoices()
                update { it.copy(invoices = invoices) }
            }
            update {
                it.copy(
                    management = null,
                    profiles = emptyList(),
                    teachers = emptyList(),
                    result = "",
                    resultContent = "",
                    dialogueSubmission = null,
                    history = emptyList(),
                    error = error
                )
            }
            return
        }
        // For a learning or other scope, each list loads independently, and its own update is kept
        // even if a later section fails.
        load { loadLearningProfile(snapshot) }
        load {
            val teachers = api.teachers()
            update { it.copy(teachers = teachers) }
        }
        load {
            val wallet = api.wallet()
            update { it.copy(wallet = wallet) }
        }
        load {
            val bills = api.bills()
            update { it.copy(bills = bills) }
        }
        load {
            val history = api.history(snapshot.profileId)
            update { it.copy(history = history) }
        }
        load {
            val products = api.products()
            update { it.copy(products = products) }
        }
        load {
            val tickets = api.tickets()
            update { it.copy(tickets = tickets) }
        }
        // Any of the calls above can leave the client without a session. The whole state is then
        // reset, showing the first error or the expired-session text.
        if (api.session() == null) {
            mutable.value = ServiceUiState(
                error = error ?: copy.get("service.login.sessionExpired")
            )
            return
        }
        // The session is re-read because the calls above may have renewed it.
        update { it.copy(session = api.session(), error = error) }
    }

    fun sendManagementCode() = execute {
        val challenge = api.managementChallenge()
        mutable.update { it.copy(managementChallengeId = challenge.id, notice = copy.get("service.verification.codeSent")) }
    }

    fun verifyManagement(code: String) = execute {
        val challenge = mutable.value.managementChallengeId
        // Fails with IllegalArgumentException when no code was requested first.
        require(challenge.isNotBlank()) { "MANAGEMENT_CODE_REQUIRED" }
        val management = api.verifyManagement(challenge, code)
        mutable.update { it.copy(management = management, managementChallengeId = "", notice = copy.get("service.verification.verified")) }
        // The expiry watcher and the privacy reload run as separate jobs. A failed privacy reload
        // is ignored and does not fail verification.
        scope.launch { ManagementVerificationExpiry(this@ServiceViewModel, management)() }
        scope.launch {
            runCatching { api.privacyRequests(management) }
                .onSuccess { privacy -> mutable.update { it.copy(privacy = privacy) } }
        }
        loadHome()
        loadMoney(management)
    }

    // Every money action goes through this, so without a verified, unexpired management session it
    // fails with a 403 ApiException before calling the server.
    private fun manager(): UserSession =
        mutable.value.management?.takeIf(UserSession::valid)
            ?: throw ApiException(403, "MANAGEMENT_REQUIRED", "MANAGEMENT_REQUIRED")

    fun setLearningGrade(grade: Int) = execute {
        val current = checkNotNull(mutable.value.currentProfile)
        val snapshot = checkNotNull(mutable.value.session)
        // Read before the server call, so a profile pushed by the stream during the call wins over
        // this response.
        val expectedEpoch = profileEpoch
        require(grade in 1..12)
        val updated = api.setLearningGrade(current.id, grade)
        // The response must echo the same profile and grade, otherwise the action fails and the
        // state keeps the old grade.
        require(updated.id == current.id && updated.learningGrade == grade)
        applyLearningProfile(snapshot, updated, expectedEpoch)
        mutable.update { it.copy(notice = copy.get("service.account.learningGradeSaved")) }
    }

    fun submitQuestion() = execute {
        val snapshot = mutable.value
        // An open learning request makes the submit a silent no-op rather than an error.
        if (snapshot.learningRequestOpen) {
            return@execute
        }
        val profile = api.session()?.profileId ?: error("LOGIN_REQUIRED")
        require(snapshot.confirmed) { "QUESTION_CONFIRMATION_REQUIRED" }
        require(snapshot.question.isNotBlank()) { "QUESTION_REQUIRED" }
        // A photo-recognition intent must be confirmed through confirmRecognition, not submitted
        // as text.
        require(snapshot.intent != "RECOGNIZE") { "PHOTO_CONFIRMATION_REQUIRED" }
        val expected = snapshot.currentProfile
        val quote = api.quote(
            profile = profile,
            text = snapshot.question,
            attempt = snapshot.attempt,
            teacher = snapshot.teacherId,
            intent = snapshot.intent,
            confirmed = true,
            taskId = snapshot.taskId,
            expectedProfile = expected
        )
        // The submitted question and attempt are passed along so the dialogue can show them once
        // the run is accepted.
        startQuotedRun(quote.id, DialogueSubmission(snapshot.question, snapshot.attempt))
    }

    // Saved copies of the whole state, one per side, taken by switchWorkspace when that side is
    // left.
    private var studyWorkspace: ServiceUiState? = null
    private var reviewWorkspace: ServiceUiState? = null
    // The side last asked for; finishRun replays it once a run ends, so a request deferred during
    // a run still takes effect.
    private var requestedReviewWorkspace: Boolean? = null

    // The request is recorded even when it is deferred. Switching waits while an action is busy, a
    // request is open, or the observer still follows a run that finishRun has not marked finished.
    @Synchronized fun showWorkspace(review: Boolean) {
        requestedReviewWorkspace = review
        val current = mutable.value
        val followingActiveRun = current.run?.let { run ->
            observer?.isActive == true && finishedRunId != run.id
        } ?: false
        if (current.busy || current.learningRequestOpen || followingActiveRun) return
        switchWorkspace(review)
    }

    @Synchronized private fun switchWorkspace(review: Boolean) {
        val current = mutable.value
        // Already on the requested side: nothing is saved or restored.
        if (StudyIntents.isReview(current.intent) == review) return
        val target = if (review) {
            studyWorkspace = current
            // A saved review workspace is reused only for the same account and profile; otherwise
            // review starts blank with intent REVIEW.
            reviewWorkspace?.switchWorkspaceForCurrentProfile(current)
                ?: ServiceUiState(intent = "REVIEW")
        } else {
            reviewWorkspace = current
            // Without a matching saved study workspace, the stored draft is loaded and the pending
            // photo path is carried over.
            studyWorkspace?.switchWorkspaceForCurrentProfile(current)
                ?: loadDraft(current.session?.profileId.orEmpty()).let { (question, attempt) ->
                    ServiceUiState(
                        question = question,
                        attempt = attempt,
                        pendingImagePath = current.pendingImagePath
                    )
                }
        }
        // Only workspace fields are copied from the target, so session, wallet, privacy and other
        // account data stay as they are. Teacher is cleared by the same stage rule as
        // withLearningProfile, comparing the target's saved profile with the current one.
        mutable.update { state ->
            state.copy(
                question = target.question,
                attempt = target.attempt,
                confirmed = target.confirmed,
                teacherId = if (target.taskId.isBlank() &&
                    target.currentProfile?.stage != state.currentProfile?.stage
                ) {
                    ""
                } else {
                    target.teacherId
                },
                intent = target.intent,
                taskId = target.taskId,
                taskRevision = target.taskRevision,
                run = target.run,
                result = target.result,
                resultContent = target.resultContent,
                progress = target.progress,
                dialogueSubmission = target.dialogueSubmission,
                recognition = target.recognition,
                queue = target.queue,
                queueIndex = target.queueIndex
            )
        }
    }

    // Returns null for a workspace saved under another account or profile, so callers build a
    // fresh one instead.
    private fun ServiceUiState.switchWorkspaceForCurrentProfile(current: ServiceUiState): ServiceUiState? {
        val accountMatches = session?.accountId == current.session?.accountId
        val profileMatches = session?.profileId == current.session?.profileId
        return takeIf { accountMatches && profileMatches }
    }

    fun clearReviewTask() {
        // Acts only when idle, with no open request, and on the review side. Clearing the
        // coordinator removes the checkpoint, so observe will not resume the old run.
        if (!mutable.value.busy && !mutable.value.learningRequestOpen && StudyIntents.isReview(mutable.value.intent)) {
            coordinator?.clear()
            mutable.update { current ->
                current.copy(
                    intent = "REVIEW",
                    taskId = "",
                    taskRevision = 0,
                    run = null,
                    result = "",
                    resultContent = "",
                    progress = ""
                )
            }
        }
    }

    fun startReview(
        subject: String,
        intent: String,
        reviewScope: String,
        prompt: String
    ) = execute {
        val current = mutable.value
        if (current.learningRequestOpen) return@execute
        val expected = checkNotNull(current.currentProfile)
        // The quote comes before the switch, so a failed quote leaves the workspace unchanged.
        val quote = api.quote(
            profile = expected.id,
            text = prompt,
            attempt = "",
            teacher = subject,
            intent = intent,
            confirmed = true,
            reviewScope = reviewScope,
            expectedProfile = expected
        )
        // Switches to review and then resets the task fields, because a new review never continues
        // an earlier task or run.
        switchWorkspace(true)
        mutable.update {
            it.copy(
                teacherId = subject,
                intent = intent,
                taskId = "",
                taskRevision = 0,
                run = null,
                result = "",
                resultContent = "",
                progress = "",
                dialogueSubmission = null
            )
        }
        startQuotedRun(quote.id)
    }

    fun openExam(task: HistoryTask) = openReviewTask(task, "EXAM")

    fun openReviewTask(task: HistoryTask, intent: String = task.intent) = execute {
        val current = mutable.value
        if (current.learningRequestOpen) return@execute
        require(StudyIntents.isReview(intent))
        val detail = api.taskDetail(task.id)
        // An exam shows its open paper. Another review shows its last delivery only when that
        // delivery's revision matches the task's current revision; otherwise the task changed and
        // a 409 is raised.
        val paper = if (intent == "EXAM") detail.openExamPaper() else {
            detail.deliveries.lastOrNull()?.takeIf { it.revision == detail.revision }
        }
        if (paper == null) throw ApiException(409, "REVIEW_TASK_CHANGED", "")
        // The previous run is dropped and its checkpoint cleared, so nothing resumes into the task
        // opened here. The paper is shown without starting a run.
        observer?.cancel()
        coordinator?.clear()
        switchWorkspace(true)
        mutable.update {
            it.copy(
                question = task.original,
                attempt = "",
                confirmed = true,
                teacherId = task.teacherId,
                intent = intent,
                taskId = task.id,
                taskRevision = detail.revision,
                run = null,
                result = paper.text,
                resultContent = paper.content,
                progress = "",
                pendingSubmission = false,
                dialogueSubmission = null,
                recognition = null,
                queue = emptyList()
            )
        }
    }

    fun submitExamAnswers(prompt: String, answers: String) = execute {
        val snapshot = mutable.value
        if (snapshot.learningRequestOpen) return@execute
        val profile = checkNotNull(api.session())
        // Answers can only be graded against an opened exam task; they go to the server as the
        // attempt.
        require(snapshot.taskId.isNotBlank()) { "EXAM_TASK_REQUIRED" }
        val expected = snapshot.currentProfile
        val quote = api.quote(
            profile = profile.profileId,
            text = prompt,
            attempt = answers,
            teacher = "",
            intent = "EXAM",
            confirmed = true,
            taskId = snapshot.taskId,
            expectedProfile = expected
        )
        // Set before startQuotedRun, which passes the state's intent to confirm.
        mutable.update { it.copy(intent = "EXAM") }
        startQuotedRun(quote.id)
    }

    private fun startQuotedRun(
        quoteId: String,
        submission: DialogueSubmission? = null
    ) {
        // Without a coordinator this fails before any server call.
        val control = checkNotNull(coordinator)
        observer?.cancel()
        val snapshot = try {
            control.confirm(quoteId, mutable.value.intent)
        } catch (error: Exception) {
            // These errors mean the quote cannot be confirmed again, so the stored checkpoint is
            // cleared and any pending flag removed; a retry needs a new quote. Other errors leave
            // the checkpoint, and a quote without a run id becomes a pending submission for
            // resumePending.
            if (error is ApiException &&
                (error.isInsufficientPoints() ||
                    error.code in setOf("QUOTE_EXPIRED", "STALE_TASK", "PROFILE_SCOPE_CHANGED"))
            ) {
                control.clear()
                mutable.update {
                    if (it.pendingSubmission) {
                        it.copy(
                            progress = "",
                            pendingSubmission = false
                        )
                    } else {
                        it
                    }
                }
            } else {
                markPendingSubmission(control.checkpoint())
            }
            throw error
        }
        // An already terminal snapshot is shown as queued, because applyRunEvent ignores events
        // for a terminal run and the follower's snapshot still has to replace it.
        val acceptedRun = if (snapshot.terminal) {
            snapshot.copy(status = "queued")
        } else {
            snapshot
        }
        // Confirmation is dropped so the same text is not resubmitted without confirming again. An
        // exam paper is kept visible only while the content still decodes as one.
        mutable.update { state ->
            state.copy(
                confirmed = false,
                taskId = snapshot.taskId,
                taskRevision = snapshot.taskRevision,
                run = acceptedRun,
                result = "",
                resultContent = state.resultContent.takeIf { content ->
                    state.intent == "EXAM" && decodeExamPaper(content) != null
                }.orEmpty(),
                progress = copy.get("service.run.accepted"),
                pendingSubmission = false,
                dialogueSubmission = submission
            )
        }
        observe()
    }

    fun resumePending() = execute {
        val checkpoint = coordinator?.checkpoint()
            ?: error("PENDING_RUN_REQUIRED")
        // A blank run id means the quote was stored but confirmation never returned a run, so the
        // same quote is confirmed again; otherwise the stream is reattached.
        if (checkpoint.runId.isBlank()) {
            startQuotedRun(checkpoint.quoteId)
        } else {
            observe()
        }
    }

    fun cancelRun() = execute {
        val run = mutable.value.run ?: return@execute
        // The state is not marked cancelled here; the stream's cancelled event does that, so the
        // observer is restarted if it had stopped.
        api.cancelRun(run.id)
        mutable.update {
            it.copy(notice = copy.get("service.run.cancelRequested"))
        }
        if (observer?.isActive != true) observe()
    }

    // Answers true only for a checkpoint that holds a quote but no run yet; observe then stops and
    // waits for resumePending.
    private fun markPendingSubmission(checkpoint: RunCheckpoint?): Boolean {
        if (checkpoint == null || checkpoint.runId.isNotBlank()) return false
        mutable.update {
            it.copy(
                progress = copy.get("service.run.pendingSubmission"),
                pendingSubmission = true
            )
        }
        return true
    }

    private fun observe() {
        // Nothing is followed without a session, while study is blocked, or without a coordinator
        // and checkpoint.
        val profile = api.session()?.profileId ?: return
        if (mutable.value.privacy.any(PrivacyRequest::blocksStudy)) return
        val control = coordinator ?: return
        val checkpoint = control.checkpoint() ?: return
        if (checkpoint.runId == finishedRunId) {
            return
        }
        // A stored review run moves the screen to the review side before reattaching.
        if (StudyIntents.isReview(checkpoint.intent)) {
            switchWorkspace(true)
            mutable.update { it.copy(intent = checkpoint.intent) }
        }
        if (markPendingSubmission(checkpoint)) {
            return
        }
        val id = checkpoint.runId
        observer?.cancel()
        mutable.update {
            // A different run or one whose stream was denied is reset to queued. A matching run
            // keeps its fields so the follower can resume without clearing shown progress.
            if (it.run?.id != id || it.run?.errorCode == "STREAM_ACCESS_DENIED") {
                it.copy(
                    run = RunInfo(id, "queued"),
                    progress = copy.get("service.run.reconnecting"),
                    pendingSubmission = false,
                    dialogueSubmission = null
                )
            } else {
                it
            }
        }
        // The stream resumes after the stored cursor and reconnects until the run ends.
        observer = scope.launch { RunStreamFollower(control, this@ServiceViewModel, id, profile)(this) }
    }

    // Called by the stream follower for each event. Snapshots replace the run fields; every other
    // event is checked against the stored cursor and the coordinator first.
    internal fun applyRunEvent(control: RunCoordinator, runId: String, event: ServerEvent) {
        if (event.type == "snapshot") {
            val data = serviceJson.parseToJsonElement(event.data).jsonObject
            val decodedRun = parseRun(checkNotNull(data.obj("run")))
            // The server sends lowercase intents, e.g. "exam", which become "EXAM" below.
            // "recognition" and "assessment" map to RECOGNIZE and ASSESS, and a value outside
            // StudyIntents.supported keeps the current intent.
            val server = decodedRun.copy(intent = data.str("intent").lowercase())
            require(server.id == runId && server.status.isNotBlank())
            val delivery = data.obj("delivery")
            val submission = data.obj("submission")?.let {
                DialogueSubmission(question = it.str("question"), attempt = it.str("attempt"))
            }
            mutable.update { state ->
                if (state.run?.id != runId) return@update state
                // The shown exam paper is kept only when it belongs to the same task and revision.
                val retainExam = state.taskId == server.taskId &&
                    state.taskRevision == server.taskRevision &&
                    decodeExamPaper(state.resultContent) != null
                val serverIntent = when (server.intent) {
                    "recognition" -> "RECOGNIZE"
                    "assessment" -> "ASSESS"
                    else -> server.intent.uppercase()
                }
                state.copy(
                    taskId = server.taskId,
                    taskRevision = server.taskRevision,
                    run = server,
                    intent = serverIntent
                        .takeIf { it in StudyIntents.supported }
                        ?: state.intent,
                    result = delivery?.let { it.str("text") } ?: state.result,
                    resultContent = delivery?.let { it.str("content") }
                        ?: state.resultContent.takeIf { retainExam || state.result.isNotBlank() }
                        ?: "",
                    progress = runProgress(server),
                    dialogueSubmission = if (server.intent in setOf("exam", "review", "recognition")) {
                        null
                    } else {
                        submission ?: state.dialogueSubmission
                    },
                    pendingSubmission = false
                )
            }
        } else {
            // Events at or before the stored cursor were already applied.
            if (event.sequence <= (control.checkpoint()?.cursor ?: 0L)) {
                return
            }
            val data = serviceJson.parseToJsonElement(event.data).jsonObject
            val status = data.str("status")
            // These three event types must carry a status; without one the event fails with
            // IllegalArgumentException.
            if ((event.type == "status" || event.type == "completed" ||
                    event.type == "cancelled") && status.isBlank()
            ) {
                throw IllegalArgumentException("Failed requirement.")
            }
            if (event.type == "result") {
                require(data.str("run_id", runId) == runId)
            }
            // The coordinator decides whether this sequence is taken; a refused event changes
            // nothing.
            if (!control.accept(runId, event.sequence)) {
                return
            }
            mutable.update { state ->
                val current = state.run ?: return@update state
                // A terminal run is frozen, so late events cannot change a finished result.
                if (current.id != runId || current.terminal) {
                    return@update state
                }
                when (event.type) {
                "teacher" -> state.copy(
                    run = current.copy(teacherId = data.str("teacher_id"))
                )
                "progress" -> {
                    // Once the result is delivered or unknown, a late progress event cannot move
                    // the run back to running.
                    if (current.status in setOf("awaiting_usage", "result_unknown")) {
                        state
                    } else {
                        state.copy(
                            run = current.copy(status = "running"),
                            progress = label(data.str("stage"))
                        )
                    }
                }
                "result" -> state.copy(
                    result = data.str("text"),
                    resultContent = data.str("content"),
                    progress = label("awaiting_usage")
                )
                "completed" -> {
                    val completed = current.copy(
                        status = status,
                        errorCode = data.str("reason", current.errorCode)
                    )
                    // After delivery, a non-terminal status other than awaiting_usage is ignored.
                    // For example, awaiting_usage followed by "running" keeps the state, while a
                    // terminal status is applied. The same rule holds for status and cancelled
                    // events.
                    if (current.status == "awaiting_usage" &&
                        !completed.terminal &&
                        status != "awaiting_usage"
                    ) {
                        state
                    } else {
                        state.copy(
                            run = completed,
                            progress = runProgress(completed)
                        )
                    }
                }
                "status" -> {
                    val later = current.copy(status = status, errorCode = data.str("reason", current.errorCode))
                    if (current.status == "awaiting_usage" && !later.terminal && status != "awaiting_usage") {
                        state
                    } else {
                        state.copy(run = later, progress = runProgress(later))
                    }
                }
                "cancelled" -> {
                    val cancelled = current.copy(status = status, errorCode = data.str("reason", current.errorCode))
                    if (current.status == "awaiting_usage" && !cancelled.terminal && status != "awaiting_usage") {
                        state
                    } else {
                        state.copy(run = cancelled, progress = runProgress(cancelled))
                    }
                }
                else -> state
            }
            }
        }
    }

    // True only while this coordinator is still installed, its checkpoint points at the target
    // run, and the client session still has the expected profile.
    private fun RunCoordinator.finishRunCurrent(target: RunInfo, expectedProfile: String): Boolean {
        if (coordinator !== this) return false
        val checkpoint = checkpoint()
        return checkpoint != null &&
            checkpoint.runId == target.id &&
            api.session()?.profileId == expectedProfile
    }

    internal suspend fun finishRun(control: RunCoordinator, profile: String, run: RunInfo) {
        // Checked before each step and again after every suspension, because a new run, logout or
        // profile switch can happen while finishRun waits.
        if (!control.finishRunCurrent(run, profile)) {
            return
        }
        // Only a successful recognition run that delivered text fetches the recognition result.
        if (run.intent == "recognition" &&
            run.status in setOf("completed", "completed_free") &&
            mutable.value.result.isNotBlank()
        ) {
            val recognition = try {
                api.recognition(run.id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The failure is shown only if the screen still shows that run. finishedRunId is
                // not set, so the run can be finished again later.
                mutable.update { state ->
                    if (state.run?.id == run.id) {
                        state.copy(error = serviceErrorMessage(copy, error))
                    } else {
                        state
                    }
                }
                return
            }
            coroutineContext.ensureActive()
            if (!control.finishRunCurrent(run, profile)) return
            // The photo is no longer pending once recognized, so the stored path is cleared. A
            // recognition already CONFIRMED is not offered again.
            if (mutable.value.pendingImagePath.isNotBlank()) {
                savePhoto(profile, null)
            }
            mutable.update { state ->
                if (state.run?.id != run.id) return@update state
                state.copy(
                    pendingImagePath = "",
                    recognition = recognition.takeIf { it.state != "CONFIRMED" }
                )
            }
        }
        coroutineContext.ensureActive()
        if (!control.finishRunCurrent(run, profile)) return
        val current = mutable.value
        val response = current.resultContent
        // Content that no longer decodes as an exam paper means the completed exam returned
        // grading. Its saved answers are then cleared under "profile/taskId/revision", e.g.
        // "p1/t9/3".
        val gradedExam = run.intent == "exam" &&
            run.status in setOf("completed", "completed_free") &&
            response.isNotBlank() &&
            decodeExamPaper(response) == null
        if (gradedExam) {
            clearExamDraft("$profile/${run.taskId}/${run.taskRevision}")
        }
        // Marked before loadHome so neither observe nor showWorkspace treats this run as active
        // again.
        finishedRunId = run.id
        loadHome()
        // Apply a workspace switch requested while the run was active.
        requestedReviewWorkspace?.let(::showWorkspace)
    }

    fun recognizePhoto(file: File) = execute {
        if (mutable.value.learningRequestOpen) return@execute
        val profile = api.session()?.profileId ?: error("LOGIN_REQUIRED")
        // Fails before any upload when the path is not a regular file.
        require(file.isFile) { "LOCAL_IMAGE_MISSING" }
        observer?.cancel()
        // The path is saved before the upload so the photo is still pending after a restart or a
        // failed upload.
        savePhoto(profile, file.absolutePath)
        mutable.update { it.copy(pendingImagePath = file.absolutePath) }
        val asset = api.upload(profile, file)
        val quote = api.quote(
            profile = profile, text = copy.get("service.photo.recognitionPrompt"),
            attempt = "", teacher = "", intent = "RECOGNIZE", confirmed = true,
            materials = listOf(asset), expectedProfile = mutable.value.currentProfile
        )
        mutable.update {
            // The intent is set before startQuotedRun, which confirms with the state's intent.
            it.copy(confirmed = false, intent = "RECOGNIZE", resultContent = "", recognition = null)
        }
        startQuotedRun(quote.id)
    }

    fun confirmRecognition(text: String, questions: List<String>) = execute {
        if (mutable.value.learningRequestOpen) return@execute
        val current = mutable.value.recognition ?: error("RECOGNITION_REQUIRED")
        val profile = api.session()?.profileId ?: error("LOGIN_REQUIRED")
        // A new random key is made on each call, so a retried confirmation is sent as a new
        // request.
        val nodes = api.confirmRecognition(
            profile, current.id, text,
            questions, UUID.randomUUID().toString()
        )
        // The first node becomes the current question; an empty list leaves question and task
        // blank.
        val eligibleQuestion = nodes.firstOrNull()
        mutable.update {
            it.copy(
                question = eligibleQuestion?.text.orEmpty(), confirmed = false, intent = "PROBLEM",
                taskId = eligibleQuestion?.taskId.orEmpty(), result = "", recognition = null,
                queue = nodes, queueIndex = 0, notice = copy.get("service.learning.queueCreated")
            )
        }
    }

    // Not routed through execute, so it guards busy and open requests itself. edit("", "") also
    // saves an empty draft.
    fun newQuestion() {
        if (mutable.value.busy || mutable.value.learningRequestOpen) {
            return
        }
        coordinator?.clear()
        edit("", "")
        mutable.update {
            it.copy(
                intent = "PROBLEM", taskId = "", run = null,
                result = "", resultContent = "", progress = "",
                pendingSubmission = false, dialogueSubmission = null, recognition = null,
                queue = emptyList()
            )
        }
    }

    fun reviseQuestion(text: String, key: String, onSaved: () -> Unit) = execute {
        if (mutable.value.learningRequestOpen) return@execute
        val task = mutable.value.taskId.ifBlank { error("SUBMITTED_QUESTION_REQUIRED") }
        // The response's revision is used when it parses as a number; otherwise the old revision
        // stays.
        val revision = api.reviseTask(task, text, key).jsonObject
        observer?.cancel()
        coordinator?.clear()
        mutable.update {
            it.copy(
                question = text,
                attempt = "",
                confirmed = false,
                taskRevision = revision.str("revision").toIntOrNull() ?: it.taskRevision,
                run = null,
                result = "",
                resultContent = "",
                progress = "",
                pendingSubmission = false,
                dialogueSubmission = null,
                notice = copy.get("service.learning.revised")
            )
        }
        api.session()?.profileId?.let { saveDraft(it, text, "") }
        // Runs on the view model's IO scope, only after the revision is saved.
        onSaved()
    }

    fun changeTeacher(teacher: String, reason: String, key: String) = execute {
        val snapshot = mutable.value
        if (snapshot.learningRequestOpen) return@execute
        // A task must be open with a revision from the server before the teacher can change.
        require(snapshot.taskId.isNotBlank() && snapshot.taskRevision > 0) { "TASK_REVISION_REQUIRED" }
        val updated = api.changeTeacher(
            snapshot.taskId,
            teacher,
            reason,
            snapshot.taskRevision,
            key
        ).jsonObject
        observer?.cancel()
        coordinator?.clear()
        mutable.update {
            it.copy(
                question = updated.str("original").ifBlank { it.question },
                attempt = "",
                confirmed = false,
                teacherId = teacher,
                taskId = updated.str("id"),
                taskRevision = updated.str("revision").toIntOrNull() ?: 1,
                run = null,
                result = "",
                resultContent = "",
                progress = "",
                pendingSubmission = false,
                dialogueSubmission = null,
                notice = copy.get("service.learning.teacherChanged")
            )
        }
        loadHome()
    }

    fun nextQuestion(index: Int) {
        val snapshot = mutable.value
        if (snapshot.busy || snapshot.learningRequestOpen) {
            return
        }
        // An index outside the queue is ignored.
        val node = snapshot.queue.getOrNull(index) ?: return
        mutable.update {
            it.copy(
                question = node.text, attempt = "", confirmed = false, taskId = node.taskId,
                result = "", resultContent = "", dialogueSubmission = null, queueIndex = index
            )
        }
    }

    fun loadMoney() = execute { loadMoney(manager()) }

    fun requestPrivacy(kind: String, key: String) = execute {
        val result = api.requestPrivacy(kind, key, manager())
        // A blocking request stops the run and clears its checkpoint, so nothing resumes. The
        // loadHome below then stops the observers as well.
        if (result.blocksStudy) { observer?.cancel(); coordinator?.clear() }
        mutable.update {
            it.copy(
                privacy = listOf(result) + it.privacy.filterNot { old -> old.id == result.id },
                notice = copy.get("service.privacy.submitted")
            )
        }
        if (result.blocksStudy) loadHome()
    }

    fun refreshPrivacy() = execute {
        // Only requests that blocked study before this refresh count. When one of them is now
        // completed, all local drafts and the photo are cleared, the client forgets its session,
        // and the state is reset.
        val previous = mutable.value.privacy.filter(PrivacyRequest::blocksStudy).map(PrivacyRequest::requestId).toSet()
        val latest = api.privacyRequests(mutable.value.management?.takeIf(UserSession::valid))
        mutable.update { it.copy(privacy = latest) }
        val completed = latest.firstOrNull { it.requestId in previous && it.state == "completed" }
        if (completed != null) {
            val profile = api.session()?.profileId.orEmpty()
            saveDraft(profile, "", "")
            savePhoto(profile, null)
            api.forget()
            coordinator = null
            observer?.cancel()
            mutable.update { ServiceUiState(notice = copy.get("service.privacy.actionCompleted")) }
        }
    }

    private fun loadMoney(manager: UserSession) {
        // The pending order is kept under the learning session's profile, where pay() stores it.
        val profile = api.session()?.profileId.orEmpty()
        // A stored pending order is checked first. Paid, closed or failed orders are removed from
        // storage, and any error in this check is ignored.
        loadPayment(profile)?.let { stored ->
            runCatching {
                val status = api.queryOrder(stored, manager)
                if (status.state in setOf("PAID", "CLOSED", "FAILED")) {
                    savePayment(api.session()?.profileId.orEmpty(), null)
                }
            }
        }
        // Failures loading orders or refunds propagate to the caller.
        val orders = api.orders(manager)
        val refunds = api.refunds(manager)
        mutable.update { it.copy(orders = orders, refunds = refunds) }
    }

    fun createOrder(product: String, key: String, onCreated: (PayOrder) -> Unit) = execute {
        val order = api.createOrder(product, key, manager())
        loadMoney(manager())
        // The callback runs on the IO scope after the order lists have reloaded.
        onCreated(order)
    }

    fun pay(order: String, onOrderString: (String) -> Unit) = execute {
        val orderString = api.payString(order, manager())
        // Stored before the order string goes to the caller, so a later loadMoney can look the
        // order up even if payment never returns.
        savePayment(api.session()?.profileId.orEmpty(), order)
        onOrderString(orderString)
    }

    fun queryOrder(order: String) = execute {
        val status = api.queryOrder(order, manager())
        // Same terminal states as loadMoney: once paid, closed or failed, the stored order is
        // forgotten.
        if (status.state in setOf("PAID", "CLOSED", "FAILED")) {
            savePayment(api.session()?.profileId.orEmpty(), null)
        }
        loadMoney(manager())
        loadHome()
        mutable.update {
            it.copy(
                notice = if (status.state == "PAID") {
                    copy.get("service.money.paymentConfirmed")
                } else {
                    copy.format("service.money.orderStatus", "status" to status.state)
                }
            )
        }
    }

    fun mockPay(order: String) = execute {
        // The order lists and home data reload after the server marks the order paid.
        api.mockPay(order, manager())
        loadMoney(manager())
        loadHome()
        mutable.update { it.copy(notice = copy.get("service.money.mockPaymentComplete")) }
    }

    fun requestRefund(
        order: String,
        amount: String,
        reason: String,
        final: Boolean,
        key: String
    ) = execute {
        api.requestRefund(order, amount, reason, final, key, manager())
        loadMoney(manager())
        mutable.update { it.copy(notice = copy.get("service.money.refundSubmitted")) }
    }

    fun createTicket(subject: String, body: String, key: String) = execute {
        val profile = api.session()?.profileId ?: error("LOGIN_REQUIRED")
        api.createTicket(subject, body, key, profile)
        loadHome()
        mutable.update { it.copy(notice = copy.get("service.account.ticketSubmitted")) }
    }

    fun closeTicket() = mutable.update { it.copy(ticketDetail = null) }

    fun openTicket(id: String) = execute {
        val opened = api.ticket(id)
        mutable.update { it.copy(ticketDetail = opened) }
    }

    fun replyTicket(id: String, body: String) = execute {
        api.replyTicket(id, body)
        val refreshed = api.ticket(id)
        mutable.update { it.copy(ticketDetail = refreshed) }
    }

    fun importLegacy(records: List<LegacyRecord>, confirmed: Boolean) = execute {
        importLegacyRecords(confirmed, records)
        loadHome()
    }

    // A model system error overrides the status label, whatever the status is.
    private fun runProgress(run: RunInfo): String = if (run.errorCode == "MODEL_SYSTEM_ERROR") copy.get("service.run.modelError") else label(run.status)

    // Maps run statuses to display text; any other status, such as result_unknown, shows the
    // generic working text.
    internal fun label(status: String): String = when (status) {
        "queued" -> copy.get("service.run.settling")
        "running" -> copy.get("service.run.processing")
        "awaiting_usage" -> copy.get("service.run.delivered")
        "verification" -> copy.get("service.run.verifying")
        "completed" -> copy.get("service.run.completed")
        "completed_free" -> copy.get("service.run.completedFree")
        "needs_clarification" -> copy.get("service.run.clarification")
        "cancelled" -> copy.get("service.run.stopped")
        "failed" -> copy.get("service.run.failed")
        else -> copy.get("service.run.working")
    }

}
