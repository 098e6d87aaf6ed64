package cn.pririvo.aitutor.service.generated

/**
 * 后台用户摘要。
 */
data class AdminUser(val id: kotlin.String, val phone: kotlin.String, val status: kotlin.String, val created_at: kotlin.String)
