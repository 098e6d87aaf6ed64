package cn.pririvo.aitutor.learning

/**
 * count is optional and stays null when it is not supplied.
 */
data class ChatActivity(
    val id: String,
    val copyKey: String,
    val count: Int? = null,
)
