package cn.pririvo.aitutor.help

/** 帮助中心一行正文的档位。 */
enum class HelpLineKind {

    /** 页面大标题。 */
    TITLE,

    /** 正文章节。 */
    SECTION,

    /** 章节内小节。 */
    SUBSECTION,

    /** 条目。 */
    BULLET,

    /** 有序步骤。 */
    STEP,

    /** 段落文字。 */
    TEXT,

    /** FAQ 问题行。 */
    QA,
}
