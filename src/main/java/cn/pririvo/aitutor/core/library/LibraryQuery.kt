/*
 * Library search parameters; construction fails on a blank workspace, a limit outside 1..100, or a
 * negative offset.
 */
package cn.pririvo.aitutor.core.library

data class LibraryQuery(
    val workspaceId: String,
    val subjectId: String? = null,
    val status: String? = null,
    val text: String? = null,
    val limit: Int = 30,
    val offset: Int = 0,
) {
    init {
        require(workspaceId.isNotBlank() && limit in 1..100 && offset >= 0)
    }
}
