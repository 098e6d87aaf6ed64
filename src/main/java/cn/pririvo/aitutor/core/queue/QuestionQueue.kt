package cn.pririvo.aitutor.core.queue

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.serialization.Serializable

@Serializable
data class QuestionQueue(
    val id: String,
    val workspaceId: String,
    val batchRef: RecordRef,
    val skillRef: SkillRef,
    val items: List<QueueItem>,
    val currentIndex: Int = 0,
    val paused: Boolean = false,
) {
    init {
        // currentIndex == items.size is allowed and means every item is done.
        require(currentIndex in 0..items.size)
        // No question may appear twice in one queue.
        require(items.map { it.questionRef }.distinct().size == items.size)
    }

    val currentItem: QueueItem?
        get() = items.getOrNull(currentIndex)

    val completed: Boolean
        get() = currentIndex >= items.size
}
