/*
 * Loads the practice items for the state's current review task and turns them into practice items.
 * The record must match the state's task and revision, and the function throws if there is no such
 * record, no valid evidence or no practices.
 */
package cn.pririvo.aitutor.service

internal suspend fun reviewPracticeResult(
    client: ApiClient,
    state: ServiceUiState,
): List<ReviewPracticeItem> {
    val profileId = checkNotNull(state.currentProfile).id
    val record = client.records(profileId, state.teacherId).first {
        it.kind == "review" && it.taskId == state.taskId && it.taskRevision == state.taskRevision
    }
    val detail = client.record(record.id)
    check(detail.evidenceValid)
    // Reads from verified_draft when present, else from the whole content, then takes its data
    // object. The separate answer falls back to answer when blank.
    val rendered = (detail.content.obj("verified_draft") ?: detail.content).obj("data")
    return checkNotNull(rendered?.get("practices")).objects().map {
        ReviewPracticeItem(it.str("stem"), it.str("separateAnswer").ifBlank { it.str("answer") }, it.str("setIndex").toInt())
    }.also { check(it.isNotEmpty()) }
}
