/*
 * Lists the two ways a stream can end: SENTINEL and CLOSED.
 */
package cn.pririvo.aitutor.core.models

enum class StreamEnd {
    SENTINEL,
    CLOSED,
}
