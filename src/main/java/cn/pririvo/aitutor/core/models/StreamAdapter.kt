/*
 * A wire adapter that opens a stream assembler for each request.
 */
package cn.pririvo.aitutor.core.models

interface StreamAdapter : WireAdapter {
    fun openStream(config: ModelConfig, request: ModelRequest): StreamAssembler
}
