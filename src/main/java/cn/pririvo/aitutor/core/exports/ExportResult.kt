/*
 * Outcome of an export: Ready holds an AssetRef, Failed holds an error code and a retryable flag,
 * and being sealed lets a when-expression cover both cases exhaustively.
 */
package cn.pririvo.aitutor.core.exports

import cn.pririvo.aitutor.core.records.AssetRef

sealed interface ExportResult {
    data class Ready(val assetRef: AssetRef) : ExportResult
    data class Failed(val code: String, val retryable: Boolean) : ExportResult
}
