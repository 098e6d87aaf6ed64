package cn.pririvo.aitutor.models

/** 一轮探测：id 标识本轮；reuseConclusions 表示是否复用归因结论。 */
internal data class ProbeRound(val id: Int, val reuseConclusions: Boolean)
