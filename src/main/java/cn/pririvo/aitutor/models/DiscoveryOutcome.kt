/*
 * Result of listing models: either the discovered models or a failure code.
 */
package cn.pririvo.aitutor.models

import cn.pririvo.aitutor.core.models.DiscoveredModel

sealed interface DiscoveryOutcome {
    data class Listed(val models: List<DiscoveredModel>) : DiscoveryOutcome
    data class Failed(val code: String) : DiscoveryOutcome
}
