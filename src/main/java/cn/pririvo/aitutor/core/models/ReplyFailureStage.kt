package cn.pririvo.aitutor.core.models

/** Contract boundary at which a remote turn was rejected. */
enum class ReplyFailureStage {
    /** A provider frame was not the exact frame named by its SSE event. */
    FRAME_JSON,

    /** The adapter could not enforce the complete provider stream protocol. */
    STREAM_ENVELOPE,

    /** A visible text payload did not contain the declared teaching object. */
    DRAFT_JSON,

    /** The teaching object used an unsupported version, shape, or length. */
    DRAFT_SCHEMA,

    /** Intent classification accepted remote output that a local role cannot execute. */
    DRAFT_MODE,

    /** A provider tool result was absent, hidden, duplicated, invalid, or belonged to another turn. */
    TOOL_SCHEMA,
}
