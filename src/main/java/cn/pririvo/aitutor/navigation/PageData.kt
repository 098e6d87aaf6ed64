/*
 * Tracks a page's data as loading, ready with a value, or failed.
 */
package cn.pririvo.aitutor.navigation

/** A data page's load state. */
sealed interface PageData<out T> {
    data object Loading : PageData<Nothing>

    data class Ready<T>(
        val value: T,
    ) : PageData<T>

    data object Failed : PageData<Nothing>
}
