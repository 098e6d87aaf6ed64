package cn.pririvo.aitutor.core.models

/** Outcome of a check: passed, failed, or not measured. */
internal enum class Judgement { PASSED, FAILED, UNMEASURED }
