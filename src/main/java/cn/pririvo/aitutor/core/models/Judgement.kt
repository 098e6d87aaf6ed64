package cn.pririvo.aitutor.core.models

/** Outcome of a check: passed, failed, or not measured. */
private enum class Judgement { PASSED, FAILED, UNMEASURED }
