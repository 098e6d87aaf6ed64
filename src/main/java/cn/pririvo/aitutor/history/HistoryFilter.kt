package cn.pririvo.aitutor.history

/** 筛选芯片的内部表示（subjectId 为 null 且非 all 的项即「未分类」）。 */
internal data class HistoryFilter(
    val tag: String,
    val subjectId: String?,
    val all: Boolean,
)
