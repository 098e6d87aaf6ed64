package cn.pririvo.aitutor.service

/** Cost ceiling quote; the rounding quantum defaults to 1. */
data class Quote(
    val id: String,
    val upperCost: String,
    val expiresAt: String,
    val taskRevision: Int = 0,
    val roundingQuantum: String = "1",
)
