/*
 * Holds one immutable snapshot of everything the service screens show: sign-in and management
 * sessions, the current learning request and its run, the question queue, billing, support and
 * privacy lists, and the busy, error and notice flags. Every field has a default, so the
 * no-argument constructor gives an empty starting state, and the data-class copy function produces
 * each changed state. The two derived properties are computed from the stored fields on each read.
 */
package cn.pririvo.aitutor.service

/**
 * taskRevision starts at 0 and intent starts as "PROBLEM"; the other fields start empty, false or
 * null.
 */
data class ServiceUiState(
    val session: UserSession? = null,
    val management: UserSession? = null,
    val profiles: List<StudentProfile> = emptyList(),
    val teachers: List<Teacher> = emptyList(),
    val question: String = "",
    val attempt: String = "",
    val confirmed: Boolean = false,
    val teacherId: String = "",
    val intent: String = "PROBLEM",
    val taskId: String = "",
    val taskRevision: Int = 0,
    val deviceChoices: List<LoginDevice> = emptyList(),
    val pendingImagePath: String = "",
    val challengeId: String = "",
    val managementChallengeId: String = "",
    val run: RunInfo? = null,
    val result: String = "",
    val resultContent: String = "",
    val progress: String = "",
    val pendingSubmission: Boolean = false,
    val dialogueSubmission: DialogueSubmission? = null,
    val recognition: Recognition? = null,
    val queue: List<QueueQuestion> = emptyList(),
    val queueIndex: Int = 0,
    val wallet: Wallet? = null,
    val bills: List<Bill> = emptyList(),
    val products: List<PayProduct> = emptyList(),
    val orders: List<PayOrder> = emptyList(),
    val refunds: List<UserRefund> = emptyList(),
    val invoices: List<ReadonlyInvoice> = emptyList(),
    val tickets: List<ServiceTicket> = emptyList(),
    val ticketDetail: ServiceTicket? = null,
    val history: List<HistoryTask> = emptyList(),
    val privacy: List<PrivacyRequest> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null
) {
    // Returns the first profile whose id equals the session's profileId, or null when none
    // matches; it is never stored, so it follows changes to session or profiles.
    val currentProfile: StudentProfile?
        get() = profiles.firstOrNull { it.id == session?.profileId }

    // A request is open while a submission is pending or a run has not yet finished.
    val learningRequestOpen: Boolean
        get() = pendingSubmission || (run != null && !run.terminal)
}
