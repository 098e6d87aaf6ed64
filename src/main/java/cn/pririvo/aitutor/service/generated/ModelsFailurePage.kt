/*
 * Holds one page of failure cases, where items may be null, with total, page and page-size counts.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsFailurePage(
    val items: List<ModelsFailureCase>?,
    val total: Long,
    val page: Long,
    val page_size: Long
)
