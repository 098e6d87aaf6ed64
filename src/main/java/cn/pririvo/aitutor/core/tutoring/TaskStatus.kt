/*
 * Lists the states a tutoring task can be in, from READY through COMPLETE.
 */
package cn.pririvo.aitutor.core.tutoring

enum class TaskStatus {
    READY,

    AWAITING_INPUT,

    AWAITING_DISPLAY,

    RUNNING,

    PAUSED,

    NEEDS_CLARIFICATION,

    REVISE,

    RESULT_UNKNOWN,

    UNAVAILABLE,

    COMPLETE
}
