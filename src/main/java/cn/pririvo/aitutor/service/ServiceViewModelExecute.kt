/*
 * Runs a suspending view-model action so that a failure becomes an error message in state instead
 * of escaping, while cancellation still propagates and busy is cleared on every exit.
 */
package cn.pririvo.aitutor.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ServiceViewModel.runExecute(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        val profileScopeChanged = exception is ApiException && exception.code == "PROFILE_SCOPE_CHANGED"
        // A scope change triggers a best-effort profile reload, and runCatching swallows any
        // failure of the reload itself.
        if (profileScopeChanged) api.session()?.let { session -> runCatching { loadLearningProfile(session) } }
        mutable.update { it.copy(session = api.session(), error = serviceErrorMessage(copy, exception)) }
    } finally {
        mutable.update { it.copy(busy = false) }
    }
}
