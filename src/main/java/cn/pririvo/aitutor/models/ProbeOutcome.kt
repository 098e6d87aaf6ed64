package cn.pririvo.aitutor.models

import cn.pririvo.aitutor.core.models.ProbeReport

/** 探测结果与"该失败是否归因于 Key"。 */
data class ProbeOutcome(val report: ProbeReport, val attributed: Boolean)
